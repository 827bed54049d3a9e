package com.lanrotec.rms.mobile.rmsa.plugin;

public class PersonIconDownloadThread extends Thread {
}
