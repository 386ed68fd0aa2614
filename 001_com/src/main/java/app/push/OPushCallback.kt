/*
 * Receives push service result callbacks and only writes them to the log under OPushPublisher's
 * tag, without keeping any state or returning anything. Status queries and push-time results are
 * logged at info level, while registration, unregistration and errors are logged at debug.
 */
package app.push

import com.heytap.msp.push.callback.ICallBackResultService
import com.oplus.rensalia.base.utils.LogUtil

class OPushCallback : ICallBackResultService {
    override fun onGetPushStatus(responseCode: Int, status: Int) {
        LogUtil.info(
            OPushPublisher.TAG,
            "onGetPushStatus: responseCode:$responseCode,status:$status"
        )
    }

    /**
     * The register ID and package names are only written into the debug log line. Nothing is
     * stored, so a later caller cannot read them back from here.
     */
    override fun onRegister(
        responseCode: Int,
        registerID: String?,
        packageName: String?,
        miniPackageName: String?
    ) {
        LogUtil.debug(
            OPushPublisher.TAG,
            "onRegister:responseCode:$responseCode" + ",registerID:" + registerID + ",pkgName:" + packageName + ",miniPackageName:" + miniPackageName
        )
    }

    override fun onUnRegister(responseCode: Int, packageName: String?, miniPackageName: String?) {
        LogUtil.debug(
            OPushPublisher.TAG,
            "onRegister:responseCode:$responseCode, pkgName:$packageName,miniPackageName:$miniPackageName"
        )
    }

    override fun onGetNotificationStatus(responseCode: Int, status: Int) {
        LogUtil.info(
            OPushPublisher.TAG,
            "onGetNotificationStatus: responseCode:$responseCode,status:$status"
        )
    }

    override fun onSetPushTime(responseCode: Int, pushTime: String?) {
        LogUtil.info(
            OPushPublisher.TAG,
            "onSetPushTime: responseCode:$responseCode,pushTime:$pushTime"
        )
    }

    /**
     * Errors are logged at debug level only. No exception is raised and no retry happens, so a
     * failed registration leaves no other trace.
     */
    override fun onError(errorCode: Int, message: String?, pkgName: String?, miniPkgName: String?) {
        LogUtil.debug(
            OPushPublisher.TAG,
            "errorCode:$errorCode,msg:$message,pkg:$pkgName,miniProgramPkg:$miniPkgName"
        )
    }
}
