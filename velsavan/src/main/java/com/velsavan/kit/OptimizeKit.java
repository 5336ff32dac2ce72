package com.velsavan.kit;

import com.velsavan.ZenController;
import com.velsavan.processor.ControllerEnhancer;
import com.velsavan.processor.ZenContext;

import java.io.File;

/**
 * 代码优化
 * 处理被Zen.Controller注解过的Class
 */
public class OptimizeKit {

    /**
     *
     * @param pkg 包名
     * @param path 输出路径
     * @param dir 基础目录
     * @param cover 是否本地执行
     */
    public static void execute(String pkg, String path, File dir, boolean cover) {
        // Delegates directly to ControllerEnhancer; pkg, path and dir are passed through
        // unchecked.
        ControllerEnhancer.start(pkg, path, dir, cover);
    }

    /**
     * 手动注入组件
     * @param router 类名
     * @param bean 组件实例
     */
    public static void registerController(String router, ZenController bean) {
        // Stores the bean under the router key in the cache returned by ZenContext.getCache().
        ZenContext.getCache().register(router, bean);
    }
}
