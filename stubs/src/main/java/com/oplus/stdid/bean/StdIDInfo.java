/* Stand-in for the vendor open-identifier SDK's com.oplus.stdid.bean.StdIDInfo, which no registry serves: the identifiers that StdIDSDK.getStdIds hands back for the requested types. */
package com.oplus.stdid.bean;

public class StdIDInfo {

    public static final int Type_DUID = 1;

    public String duid = "";
}
