package com.pririto.custom.article;

/**
 * What the article list offers in this build.
 */
public final class ArticleConfig {

    private ArticleConfig() {
    }

    public static final class FeatureFlags {

        private FeatureFlags() {
        }

        /**
         * The plain article list: bare counts, and no social row, permission or 更多 (编辑, 设置,
         * 投稿, 删除). This build shows them all, as its other lists of works do.
         */
        public static boolean isEnabled() {
            return false;
        }
    }
}
