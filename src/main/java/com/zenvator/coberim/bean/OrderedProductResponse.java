/*
 * Carries the list of a user's ordered products, each with an id and a name, which are exposed
 * only through getters.
 */
package com.zenvator.coberim.bean;

import java.util.List;

/**
 * 用户已订阅产品的bean
 */

public class OrderedProductResponse {
    public static class OrderedProduct {
        private String id;//产品id
        private String name;//产品名称

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private List<OrderedProduct> produce;

    public List<OrderedProduct> getProduce() {
        return produce;
    }
}
