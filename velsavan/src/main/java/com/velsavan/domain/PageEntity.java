/*
 * Holds one page of results with page number, size, total count and item list, and can turn its
 * items into another type while keeping the paging numbers.
 */
package com.velsavan.domain;

import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 分页数据
 */
@Data
public class PageEntity<T> {

    /**
     * 页码
     */
    private int page;
    /**
     * 页大小
     */
    private int size;
    /**
     * 总数
     */
    private long total;

    /**
     * 列表
     */
    private List<T> list = new ArrayList<>();

    /**
     * 对数据进行映射处理
     *
     * @param map 映射
     */
    public <P> PageEntity<P> map(Function<T, P> map) {
        PageEntity<P> pageEntity = new PageEntity<>();
        pageEntity.setPage(this.page);
        pageEntity.setSize(this.size);
        pageEntity.setTotal(this.total);

        // A null list becomes an empty list, so the mapped page never holds null.
        if (null == this.list) {
            pageEntity.setList(Collections.emptyList());
            return pageEntity;
        }

        // Maps items in order, so three users mapped by a name getter give three names.
        pageEntity.setList(this.list.stream().map(map).collect(Collectors.toList()));

        return pageEntity;
    }

}
