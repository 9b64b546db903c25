/*
 * Pairs the items of one page with a Pagination that holds the current page number and the total
 * page count. Both are read-only, with no setters or constructors.
 */
package com.ralrolix.model;

import java.util.List;

/**
 * One page of the knowledge list.
 */
public class KnowledgeFileResponse {
    private List<KnowledgeItem> list;
    private Pagination pagination;

    public List<KnowledgeItem> getList() {
        return list;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public static class Pagination {
        /**
         * Unset int fields default to 0.
         */
        private int totalPage;
        private int currentPage;

        public int getTotalPage() {
            return totalPage;
        }

        public int getCurrentPage() {
            return currentPage;
        }
    }
}
