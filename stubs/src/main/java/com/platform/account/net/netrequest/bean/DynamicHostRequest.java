/*
 * Stand-in for the account SDK's request bean com.platform.account.net.netrequest.bean.DynamicHostRequest,
 * which no registry serves: the request for the account service's dynamic host config, which carries
 * nothing the program sets.
 */
package com.platform.account.net.netrequest.bean;

public class DynamicHostRequest {
}
