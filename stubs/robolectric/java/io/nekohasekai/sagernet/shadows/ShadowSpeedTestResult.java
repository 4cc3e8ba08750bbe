/*
 * Stand-in for the native record behind libcore.SpeedTestResult (a profile speed test's reading):
 * its fields live in this shadow; ShadowSpeedTestSession fills them.
 */
package io.nekohasekai.sagernet.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import libcore.SpeedTestResult;

@Implements(value = SpeedTestResult.class, isInAndroidSdk = false)
public class ShadowSpeedTestResult {

    String profileKey = "", mode = "", stage = "", serverID = "", serverName = "", serverCountry = "", serverSponsor = "", error = "";
    long downloadBitsPerSecond, uploadBitsPerSecond, downloadBytes, uploadBytes, latencyMs;
    boolean cancelled, done;

    @Implementation protected String getProfileKey() { return profileKey; }
    @Implementation protected void setProfileKey(String v) { profileKey = v; }
    @Implementation protected String getMode() { return mode; }
    @Implementation protected void setMode(String v) { mode = v; }
    @Implementation protected String getStage() { return stage; }
    @Implementation protected void setStage(String v) { stage = v; }
    @Implementation protected long getDownloadBitsPerSecond() { return downloadBitsPerSecond; }
    @Implementation protected void setDownloadBitsPerSecond(long v) { downloadBitsPerSecond = v; }
    @Implementation protected long getUploadBitsPerSecond() { return uploadBitsPerSecond; }
    @Implementation protected void setUploadBitsPerSecond(long v) { uploadBitsPerSecond = v; }
    @Implementation protected long getDownloadBytes() { return downloadBytes; }
    @Implementation protected void setDownloadBytes(long v) { downloadBytes = v; }
    @Implementation protected long getUploadBytes() { return uploadBytes; }
    @Implementation protected void setUploadBytes(long v) { uploadBytes = v; }
    @Implementation protected long getLatencyMs() { return latencyMs; }
    @Implementation protected void setLatencyMs(long v) { latencyMs = v; }
    @Implementation protected String getServerID() { return serverID; }
    @Implementation protected void setServerID(String v) { serverID = v; }
    @Implementation protected String getServerName() { return serverName; }
    @Implementation protected void setServerName(String v) { serverName = v; }
    @Implementation protected String getServerCountry() { return serverCountry; }
    @Implementation protected void setServerCountry(String v) { serverCountry = v; }
    @Implementation protected String getServerSponsor() { return serverSponsor; }
    @Implementation protected void setServerSponsor(String v) { serverSponsor = v; }
    @Implementation protected String getError() { return error; }
    @Implementation protected void setError(String v) { error = v; }
    @Implementation protected boolean getCancelled() { return cancelled; }
    @Implementation protected void setCancelled(boolean v) { cancelled = v; }
    @Implementation protected boolean getDone() { return done; }
    @Implementation protected void setDone(boolean v) { done = v; }
}
