/*
 * Holds the report server URL and the field names used both as HTTP form keys and as intent extra
 * keys.
 */
package com.zalletia.remotedebug;

public interface Constants {
    String SERVER_DOMAIN = "http://h1.crashreports.example:8001/app/bugreport/interface.php";
    String SECURITY_TOKEN = "security_token";
    String APK_NAME = "apk_name";
    String VERSION_CODE = "version_code";
    String MAIN_PACKAGE = "main_package";
    String DEVICE_MSG = "device_msg";
    String STACK_TRACE = "stack_trace";
}
