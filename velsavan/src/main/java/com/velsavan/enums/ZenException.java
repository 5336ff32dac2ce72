/*
 * Predefined outcomes, each pairing a ZenAction with a user-facing Chinese message. asResult turns
 * a constant into a ZenResult carrying that action and message, and asBytes serializes that same
 * result.
 */
package com.velsavan.enums;

import com.velsavan.ZenResult;

public enum  ZenException {
    SUCCESS(ZenAction.SUCCESS,"操作成功"),
    FAIL(ZenAction.FAIL,"未知错误"),
    METHOD_ERROR(ZenAction.FAIL,"请求类型错误"),
    ENGINE_FAIL(ZenAction.FATAL,"内部错误"),
    DEMO_FAIL(ZenAction.FATAL,"演示环境不支持该操作"),
    ENGINE_API_NOT_FOUND(ZenAction.FAIL,"接口不存在"),
    RESOURCE_NOT_FOUND(ZenAction.FAIL,"资源不存在"),
    ENGINE_PREPARE_FILE(ZenAction.FATAL,"预处理异常"),
    DUPLICATE(ZenAction.FATAL,"该条数据已存在"),
    NO_PERMISSION(ZenAction.NOPERMISSION,"您没有该操作无权限"),
    USER_Tag_ERROR(ZenAction.FAIL,"用户标签必须在12到63之间"),
    NO_LOGIN(ZenAction.GOLOGIN,"当前账户未登录")

    ;
    private final ZenAction action;
    private final String message;
    ZenException(ZenAction action, String message) {
        this.action = action;
        this.message = message;
    }

    /**
     * Builds a fresh result on every call: ZenResult.fail with the message, then the action is set
     * on it.
     */
    public ZenResult asResult(){
        return ZenResult.fail(message).setAction(action);
    }

    public byte[] asBytes(){
        return asResult().toBytes();
    }

    /**
     * Returns the message rather than the constant name, so string concatenation shows the text.
     */
    @Override
    public String toString(){
        return message;
    }
    public ZenAction getAction() {
        return action;
    }
    public String getMessage() {
        return message;
    }
}
