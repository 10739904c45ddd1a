/*
 * Holds the list of permission hints, each an immutable name and description pair. The list starts
 * empty and getPermissions returns it as is, so callers fill it by adding to it.
 */
package com.kwai.common.permission.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission hint texts, read from res/raw/kwai_permission_hint.json.
 */
public class PermissionBean {
    private List<PermissionsBean> permissions = new ArrayList<>();

    public List<PermissionsBean> getPermissions() {
        return permissions;
    }

    public static class PermissionsBean {
        private final String name;
        private final String desc;

        public PermissionsBean(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }
    }
}
