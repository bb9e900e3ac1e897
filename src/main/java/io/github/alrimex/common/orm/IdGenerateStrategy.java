/*
 * Names the four key generation strategies an IdInfo can record.
 */
package io.github.alrimex.common.orm;

public enum IdGenerateStrategy {
    /**
     * 自增长
     */
    AUTO_INCREMENT,
    /**
     * 雪花算法
     */
    SNOW_FLAKE,
    /**
     * 序列
     */
    SEQUENCE,
    /**
     * UUID
     */
    UUID
}
