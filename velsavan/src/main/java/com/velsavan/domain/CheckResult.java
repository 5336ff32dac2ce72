/*
 * Records a safety check's outcome as a result, a list of hooks and an end flag. Both error
 * overloads set end to true, store the failure result and return this for chaining.
 */
package com.velsavan.domain;

import com.velsavan.ZenResult;
import com.velsavan.interfaces.IHook;
import lombok.Data;

import java.util.List;

/**
 * 安全检测结果
 */
@Data
public class CheckResult {

    /**
     * 结果
     */
    private ZenResult result;

    /**
     * 钩子集合
     */
    private List<IHook> hooks;

    /**
     * 是否结束
     */
    private boolean end = false;

    public CheckResult() {


    }

    /**
     * 检测失败
     */
    public CheckResult error(ZenResult result) {
        // Since end starts false, only an error call marks the check as finished.
        this.end = true;
        this.result = result;

        return this;
    }

    /**
     * 检测失败 消息
     *
     * @param message 消息
     */
    public CheckResult error(String message) {
        this.end = true;
        this.result = ZenResult.fail(message);

        return this;
    }
}
