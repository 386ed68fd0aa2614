/*
 * Stand-in for the account SDK's network answer com.platform.usercenter.basic.core.mvvm.ApiResponse,
 * which no registry serves. Sign-in is not rebuilt (the account stand-in answers for it): no account
 * request is made, so no answer carries anything the program reads.
 */
package com.platform.usercenter.basic.core.mvvm;

public class ApiResponse {
}
