/*
 * Maps method names to labels, with several names sharing one: getDeviceId and getImei both give
 * imei.
 */
package apinames

private val methodMap =
    hashMapOf<String, String>(
        "getInstalledApplications" to "getInstalledApplications",
        "getInstalledPackages" to "getInstalledPackages",
        "getSerial" to "getSerial",
        "getRunningAppProcesses" to "processInfo",
        "getDeviceId" to "imei",
        "getImei" to "imei",
        "getHardwareAddress" to "hardwareAddress"
    )

/**
 * Returns the map itself, so edits by any caller reach all others.
 */
fun getMethodMap(): HashMap<String, String> {
    return methodMap
}
