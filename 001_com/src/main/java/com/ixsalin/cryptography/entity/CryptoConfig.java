package com.ixsalin.cryptography.entity;

import org.json.JSONObject;

/**
 * Configuration entities that carry a version number and can be serialized to a JSON object.
 */
public interface CryptoConfig {
    /**
     * 获得当前实体数据的版本号
     *
     * @return 版本号
     */
    long getVersion();

    /**
     * 将数据转换成Json对象
     *
     * @return json对象
     */
    JSONObject toJsonObject();
}
