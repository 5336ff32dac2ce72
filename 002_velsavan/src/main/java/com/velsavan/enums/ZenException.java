package com.velsavan.enums;

import com.velsavan.ZenResult;

/**
 * Each constant pairs the action sent to the client with the message shown to the user.
 */
public enum ZenException {

    SUCCESS(ZenAction.SUCCESS, "操作成功"),

    FAIL(ZenAction.FAIL, "未知错误"),

    METHOD_ERROR(ZenAction.FAIL, "请求类型错误"),

    ENGINE_FAIL(ZenAction.FATAL, "内部错误"),

    ENGINE_API_NOT_FOUND(ZenAction.FAIL, "接口不存在"),

    RESOURCE_NOT_FOUND(ZenAction.FAIL, "资源不存在"),

    ENGINE_PREPARE_FILE(ZenAction.FATAL, "预处理异常"),

    DUPLICATE(ZenAction.FATAL, "该条数据已存在"),

    NO_PERMISSION(ZenAction.NOPERMISSION, "您没有该操作无权限"),

    USER_Tag_ERROR(ZenAction.FAIL, "用户标签必须在12到63之间"),

    NO_LOGIN(ZenAction.GOLOGIN, "当前账户未登录");

    private final ZenAction action;

    private final String message;

    ZenException(ZenAction action, String message) {
        this.action = action;
        this.message = message;
    }

    /**
     * The result always carries this constant's action and message.
     */
    public ZenResult asResult() {
        return ZenResult.fail(message).setAction(action);
    }

    public byte[] asBytes() {
        return asResult().toBytes();
    }

    @Override
    public String toString() {
        return message;
    }

    public ZenAction getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }
}
