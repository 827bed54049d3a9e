package com.lanrotec.rms.mobile.util;

import com.lanrotec.rms.mobile.plt.DmDbHelper;

public class AppLog
{
	public static void debug(String sType, String sLog) {
		if (sLog != null) {
			String stmtSql = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('debug','" + sType.replaceAll("'", "\"") + "','" +
					sLog.replaceAll("'", "\"") + "','" +
					System.currentTimeMillis() + "')";
			DmDbHelper.getInstance().executeSqls(new String[] { stmtSql });
		}
	}

	public static void info(String sType, String sLog) {
		if (sLog != null) {
			String stmtSql = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('info','" + sType.replaceAll("'", "\"") + "','" +
					sLog.replaceAll("'", "\"") + "','" +
					System.currentTimeMillis() + "')";
			DmDbHelper.getInstance().executeSqls(new String[] { stmtSql });
		}
	}

	public static void warn(String sType, String sLog) {
		if (sLog != null) {
			String stmtSql = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('warn','" + sType.replaceAll("'", "\"") + "','" +
					sLog.replaceAll("'", "\"") + "','" +
					System.currentTimeMillis() + "')";
			DmDbHelper.getInstance().executeSqls(new String[] { stmtSql });
		}
	}

	public static void error(String sType, String sLog) {
		if (sLog != null) {
			String stmtSql = "INSERT INTO AppLog(level,type,loginfo,time) VALUES('error','" + sType.replaceAll("'", "\"") + "','" +
					sLog.replaceAll("'", "\"") + "','" +
					System.currentTimeMillis() + "')";
			DmDbHelper.getInstance().executeSqls(new String[] { stmtSql });
		}
	}
}
