/*
 * Pairs an IndexType with the names of the columns it covers.
 */
package com.velsavan.domain.model;

import com.velsavan.constant.enums.IndexType;
import lombok.Data;

import java.util.List;

@Data
public class Index {
    private IndexType index;
    private List<String> columns;
}
