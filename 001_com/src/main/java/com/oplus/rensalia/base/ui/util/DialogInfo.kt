package com.oplus.rensalia.base.ui.util

import android.app.Dialog
import com.oplus.rensalia.delegate.PrivacyListener
import listener.CheckUpdateListener

/** 弹窗信息，包含弹窗、隐私同意回调、远程配置更新回调等数据 */
data class DialogInfo(
    var dialog: Dialog? = null,  //弹窗
    var userPrivacyCallBack: PrivacyListener? = null, //隐私同意回调
    var remoteCallback: CheckUpdateListener? = null, //远程配置更新回调
    var checkComplete: Boolean = false, //是否完成了远程配置更新
    var checkTimeout: Boolean = false, //是否超时了远程配置更新
    var finishActivityWhenDismiss: Boolean = false, //弹窗消失时是否finish所承载的Activity
    var caller: String? = null,         //接口调用方
    var scene: String? = null,          //场景
    var configLoad: Boolean = false,    //配置是否加载
    var disableToast: Boolean = true,   //是否禁用Toast
    var showTms: Long = 0,              //弹窗弹出的时间
    var isTriggerByBusiness: Boolean = false,
)
