/*
 * Loads permission hint texts lazily from a raw JSON resource into a PermissionBean and answers
 * lookups by permission name. The first lookup triggers the load under the instance lock; later
 * lookups reuse the cached bean. requestPermissionsInfo splits a comma list, looks up each name
 * and hands the hints found to a listener on the calling thread.
 */
package com.kwai.common.permission.model;

import android.content.Context;

import com.kwai.common.GlobalData;
import com.kwai.common.internal.log.Flog;
import com.kwai.common.permission.bean.PermissionBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Permission hint texts, loaded once from res/raw/kwai_permission_hint.json, a JSON array of
 * {"name": permission, "desc": text}.
 */
public class PermissionModel {
    private static final String TAG = "PermissionModel";
    private static final PermissionModel INSTANCE = new PermissionModel();
    private PermissionBean permissionBean;

    public interface PermissionInfoListener {
        /** The hints found, in the order asked; permissions without a hint are left out. */
        void onResult(List<PermissionBean.PermissionsBean> infos);
    }

    public static PermissionModel getInstance() {
        return INSTANCE;
    }

    /**
     * Linear scan by exact name; when names repeat the first match wins, and null means no hint.
     */
    public PermissionBean.PermissionsBean findPermissionHint(String permission) {
        for (PermissionBean.PermissionsBean bean : getPermissionBean().getPermissions()) {
            if (bean.getName().equals(permission)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * @param permissions permission names separated by commas
     */
    public void requestPermissionsInfo(String permissions, PermissionInfoListener listener) {
        List<PermissionBean.PermissionsBean> infos = new ArrayList<>();
        if (permissions != null) {
            // Each part is trimmed before lookup, so "A, B" looks up "A" and "B"; parts without a
            // hint are skipped.
            for (String permission : permissions.split(",")) {
                PermissionBean.PermissionsBean bean = findPermissionHint(permission.trim());
                if (bean != null) {
                    infos.add(bean);
                }
            }
        }
        if (listener != null) {
            // The listener is called synchronously, even when the list is empty.
            listener.onResult(infos);
        }
    }

    private synchronized PermissionBean getPermissionBean() {
        // The bean is assigned before loading, so a failed or partial load stays cached: hints
        // read before an error are kept and the file is not read again.
        if (permissionBean == null) {
            permissionBean = new PermissionBean();
            Context context = GlobalData.getContext();
            // The resource is looked up by name in the host package; a missing resource gives id
            // 0, whose open throws and is caught below, leaving the list empty.
            int id = context.getResources().getIdentifier("kwai_permission_hint", "raw", context.getPackageName());
            try (InputStream in = context.getResources().openRawResource(id)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    permissionBean.getPermissions().add(new PermissionBean.PermissionsBean(item.getString("name"), item.getString("desc")));
                }
            } catch (Exception e) {
                Flog.e(TAG, "load permission hints failed: " + e);
            }
        }
        return permissionBean;
    }
}
