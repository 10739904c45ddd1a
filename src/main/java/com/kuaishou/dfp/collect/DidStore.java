/*
 * Keeps the device id state in the private "dfp_did" preferences file: the local did, the env
 * check result, the quick-return flag, a counter, the cached OAID and the id correction data.
 * Every write uses commit, so a value is on disk before the setter returns and a read that follows
 * sees it. isTrigger is the one getter that does not read preferences.
 */
package com.kuaishou.dfp.collect;

import android.content.Context;
import android.content.SharedPreferences;

import com.kuaishou.dfp.util.DidUtils;

/**
 * The device id state kept in preferences: the local did, the env check result, the quick-return
 * flag, the collection counter and the state of the id correction.
 */
public class DidStore {
    private final SharedPreferences prefs;

    public DidStore(Context context) {
        this.prefs = context.getSharedPreferences("dfp_did", Context.MODE_PRIVATE);
    }

    /**
     * The local did, "" before one was made.
     */
    public String read() {
        return prefs.getString("did", "");
    }

    void save(String did) {
        // commit is synchronous, which matters because collect saves the did only when a read just
        // before returned "".
        prefs.edit().putString("did", did).commit();
    }

    boolean isEnvSafe() {
        // false until EnvCheckTask stores a result.
        return prefs.getBoolean("env_safe", false);
    }

    void setEnvSafe(boolean safe) {
        prefs.edit().putBoolean("env_safe", safe).commit();
    }

    /**
     * True until the first getDid clears it.
     */
    boolean canQuickReturn() {
        return prefs.getBoolean("quick_return", true);
    }

    void setQuickReturn(boolean quickReturn) {
        prefs.edit().putBoolean("quick_return", quickReturn).commit();
    }

    long getIndex() {
        // 0 until something stores a counter.
        return prefs.getLong("index", 0);
    }

    void setIndex(long index) {
        prefs.edit().putLong("index", index).commit();
    }

    /**
     * Whether this collection runs for an id correction.
     */
    boolean isTrigger() {
        // Process memory, not preferences: requestIdCorrect sets the flag, and it is lost when the
        // process restarts.
        return DidUtils.idCorrecting;
    }

    String getCachedOaid() {
        return prefs.getString("oaid", "");
    }

    void setCachedOaid(String oaid) {
        // collect only stores an OAID that is non-empty and not "KWE"-prefixed.
        prefs.edit().putString("oaid", oaid).commit();
    }

    public void saveDecision(String decision) {
        prefs.edit().putString("decision", decision).commit();
    }

    public String getDecision() {
        return prefs.getString("decision", "");
    }

    public void saveResponseJson(String json) {
        prefs.edit().putString("response_json", json).commit();
    }

    public String getResponseJson() {
        return prefs.getString("response_json", "");
    }

    public void setIdCorrected(boolean corrected) {
        prefs.edit().putBoolean("id_corrected", corrected).commit();
    }

    public boolean isIdCorrected() {
        return prefs.getBoolean("id_corrected", false);
    }

    public int getRepairTimes() {
        return prefs.getInt("repair_times", 0);
    }

    /**
     * Times and day are stored as given; nothing here resets the count when the day changes.
     */
    public void setRepairTimes(int times) {
        prefs.edit().putInt("repair_times", times).commit();
    }

    public String getRepairDay() {
        return prefs.getString("repair_day", "");
    }

    public void setRepairDay(String day) {
        prefs.edit().putString("repair_day", day).commit();
    }
}
