/*
 * Stand-in for the account SDK's signed-in request parser
 * com.platform.usercenter.basic.core.mvvm.protocol.BaseProtocolTokenHandleParse, which no registry
 * serves. Sign-in is not rebuilt (the account stand-in answers for it): no account request is made,
 * so a parsed result dispatched to a parser reaches no one.
 */
package com.platform.usercenter.basic.core.mvvm.protocol;

public class BaseProtocolTokenHandleParse {

    public static void dispatchParsed(BaseProtocolTokenHandleParse parse, Object data, Object extra) {
    }
}
