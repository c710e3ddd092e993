/*
 * Three grouping choices, each carrying a fixed integer key from 0 to 2.
 */
package com.dorririx.zmonitor2.model

enum class GroupByType(val key: Int) {
    ORDER_NUMBER(0),
    TABLE_NUMBER(1),
    EXTERNAL_ID(2)
}
