/*
 * Stand-in for the account SDK's answer bean com.platform.account.net.netrequest.bean.DynamicHostResponse,
 * which no registry serves: the account service's dynamic host config, whose fields the program
 * reads nowhere.
 */
package com.platform.account.net.netrequest.bean;

public class DynamicHostResponse {
}
