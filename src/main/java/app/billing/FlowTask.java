/*
 * Carries out multi-step UI and network flows: the screenshot save picker and its copy step, the
 * plan chooser dialog, the restore confirmation dialog, and share-campaign requests. owner, value
 * and extra are untyped and are cast differently per kind, so each constructor must pair its kind
 * with matching objects or run will fail with a ClassCastException. The save branches share
 * pendingSave, saveLock and saveInProgress on the activity, and the campaign branch clears a
 * per-action busy flag when it finishes.
 */
package app.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlowTask implements Runnable {
    /**
     * 0 and 1 drive the save picker and the copy step, 2 the plan chooser, 3 the restore
     * confirmation, and any other value the campaign request; the ShareCampaignClient constructor
     * sets 4.
     */
    public final int kind;
    public final Object owner;
    /**
     * Per kind, this is the suggested file name, the destination Uri, the plan code, the restore
     * challenge or the campaign action name.
     */
    public final Comparable value;
    public final Object extra;

    /**
     * str is the campaign action, such as status, invitations or bindings, and str2 is the invite
     * code that the bindings action sends.
     */
    public FlowTask(ShareCampaignClient shareCampaignClient, String str, String str2) {
        this.kind = 4;
        this.owner = shareCampaignClient;
        this.value = str;
        this.extra = str2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // If the activity is going away, the cached screenshot is deleted and the save
                // flag released, so neither is left behind.
                if (((MainActivity) this.owner).isFinishing() || ((MainActivity) this.owner).isDestroyed()) {
                    ((MainActivity) this.owner).deleteCacheFile((File) this.extra);
                    ((MainActivity) this.owner).saveInProgress.set(false);
                    return;
                }
                // Only one pending save is kept: under saveLock, an earlier one's cache file is
                // deleted before this file replaces it.
                synchronized (((MainActivity) this.owner).saveLock) {
                    if (((MainActivity) this.owner).pendingSave != null) {
                        ((MainActivity) this.owner).deleteCacheFile((File) ((MainActivity) this.owner).pendingSave.target);
                    }
                    ((MainActivity) this.owner).pendingSave = new CommerceClient((File) this.extra);
                }
                try {
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("image/png");
                    intent.putExtra("android.intent.extra.TITLE", (String) this.value);
                    ((MainActivity) this.owner).startActivityForResult(intent, 9013);
                    return;
                } catch (RuntimeException unused) {
                    // If the picker cannot be launched, the pending save is taken back and its
                    // file deleted, and the in-progress flag is cleared so a later save can start.
                    CommerceClient pendingFileTakePendingSave = ((MainActivity) this.owner).takePendingSave();
                    if (pendingFileTakePendingSave != null) {
                        ((MainActivity) this.owner).deleteCacheFile((File) pendingFileTakePendingSave.target);
                    }
                    ((MainActivity) this.owner).saveInProgress.set(false);
                    ((MainActivity) this.owner).showSaveStatus(true, "无法打开系统保存窗口，请稍后再试");
                    return;
                }
            case 1:
                // extra holds the pending save whose target is the cached file, and value is the
                // destination Uri the user chose.
                CommerceClient pendingFile = (CommerceClient) this.extra;
                try {
                    // The cache file is deleted and saveInProgress cleared whether or not the copy
                    // succeeds; only an IOException shows the failure notice.
                    MainActivity.copyToUri((MainActivity) this.owner, (File) pendingFile.target, (Uri) this.value);
                    ((MainActivity) this.owner).showSaveStatus(false, "截图已保存到您选择的位置");
                } catch (IOException unused2) {
                    ((MainActivity) this.owner).showSaveStatus(true, "截图保存失败，请重试");
                } finally {
                    ((MainActivity) this.owner).deleteCacheFile((File) pendingFile.target);
                    ((MainActivity) this.owner).saveInProgress.set(false);
                }
                return;
            case 2:
                MainActivity activity = (MainActivity) this.owner;
                // A closed activity cannot host the dialog, so the purchase flag is released here
                // because no dialog listener will run.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    BillingManager.purchaseInFlight.set(false);
                    return;
                }
                final List planOptions = (List) this.extra;
                // Rows are the option labels in list order, so a clicked index maps back to the
                // same PlanOption in the list given to the listener.
                String[] strArr = new String[planOptions.size()];
                for (int i = 0; i < planOptions.size(); i++) {
                    strArr[i] = ((PlanOption) planOptions.get(i)).label;
                }
                // A row click hands the plan code and options to PlanOrCodeDialogListener, while
                // the cancel button and a back-press cancel each get their own listener.
                Dialog dialogCreate = new AlertDialog.Builder(activity).setTitle("选择计费周期与支付方式").setItems(strArr, new PlanOrCodeDialogListener(activity, (String) this.value, planOptions)).setNegativeButton("取消", new DialogClickListener(this, 1)).create();
                dialogCreate.setOnCancelListener(new PurchaseCancelListener(0));
                dialogCreate.show();
                return;
            case 3:
                JSONObject restoreInfo = (JSONObject) this.extra;
                // A missing plan_codes array leaves both flags false, and the message then falls
                // back to a generic entitlement text.
                JSONArray jSONArrayOptJSONArray = restoreInfo.optJSONArray("plan_codes");
                boolean z = false;
                boolean hasField = false;
                for (int i = 0; jSONArrayOptJSONArray != null && i < jSONArrayOptJSONArray.length(); i++) {
                    String planCode = jSONArrayOptJSONArray.optString(i, "");
                    z |= "professional".equals(planCode);
                    hasField |= "field".equals(planCode);
                }
                MainActivity mainActivity = (MainActivity) this.owner;
                // The message lists the masked phone and the restorable plans, plus lines shown
                // only when the server says the old device will be unlinked or a binding on this
                // device replaced; confirming passes the challenge on.
                Dialog dialogCreate2 = new AlertDialog.Builder(mainActivity).setTitle("确认迁移会员到本机").setMessage("已验证 " + restoreInfo.optString("phone_masked", "原手机号") + "。可恢复：" + (z && hasField ? "行业专业版、现场协作版" : z ? "行业专业版" : hasField ? "现场协作版" : "已购会员权益") + "。\n\n" + (restoreInfo.optBoolean("old_device_will_be_unlinked", false) ? "确认后，旧设备将解绑并停止使用该手机号会员权益。\n" : "确认后，该会员权益将绑定到本机。\n") + (restoreInfo.optBoolean("target_binding_will_be_replaced", false) ? "本机已有的其他手机号绑定也会被替换。\n" : "") + "本操作不会创建新订单，也不会扣款。是否确认迁移？").setPositiveButton("确认迁移", new PhoneVerifyClickListener(mainActivity, (String) this.value, 2)).setNegativeButton("暂不迁移", new RebindCancelListener(mainActivity)).create();
                dialogCreate2.setOnCancelListener(new PurchaseCancelListener(5));
                dialogCreate2.show();
                return;
            default:
                ShareCampaignClient shareCampaignClient = (ShareCampaignClient) this.owner;
                String str = (String) this.value;
                String str2 = (String) this.extra;
                JSONObject jSONObject = null;
                try {
                    // Registration and base credentials come first for every action; invitations
                    // add an idempotency key, and bindings add the invite code and a key fetched
                    // for that code.
                    shareCampaignClient.ensureRegistered();
                    JSONObject jSONObjectBuildCredentials = shareCampaignClient.buildCredentials();
                    if ("invitations".equals(str)) {
                        jSONObjectBuildCredentials.put("idempotency_key", shareCampaignClient.getInviteRequestId());
                    }
                    if ("bindings".equals(str)) {
                        jSONObjectBuildCredentials.put("invite_code", str2);
                        jSONObjectBuildCredentials.put("idempotency_key", shareCampaignClient.getBindRequestId(str2));
                    }
                    JSONObject jSONObjectPostCampaignRequest = shareCampaignClient.postCampaignRequest(str, jSONObjectBuildCredentials);
                    // Status responses are validated and saved, then classified: a queued
                    // promotion comes first, then an active field-tools grant, otherwise a plain
                    // confirmation. The queued text includes available_at when the server sends
                    // it.
                    if ("status".equals(str)) {
                        ShareCampaignClient.validateStatus(jSONObjectPostCampaignRequest);
                        shareCampaignClient.saveCampaignState(jSONObjectPostCampaignRequest);
                        JSONObject jSONObjectOptJSONObject = jSONObjectPostCampaignRequest.optJSONObject("promotion");
                        if (jSONObjectOptJSONObject != null && jSONObjectOptJSONObject.optBoolean("queued", false)) {
                            String strOptString = jSONObjectOptJSONObject.optString("available_at", "");
                            jSONObject = shareCampaignClient.buildStatusResult(str, "reward_queued", strOptString.isEmpty() ? "奖励已确认并排队，当前试用结束后自动生效" : "奖励已确认并排队，将于 " + strOptString + " 自动生效；排队期间不会提前解锁", jSONObjectOptJSONObject);
                        } else if (ShareCampaignClient.isFieldToolsGranted(jSONObjectPostCampaignRequest.optString("evaluated_at", ""), jSONObjectOptJSONObject)) {
                            jSONObject = shareCampaignClient.buildStatusResult(str, "reward_active", "更高级功能体验正在生效", jSONObjectOptJSONObject);
                        } else {
                            jSONObject = shareCampaignClient.buildResult(true, str, "confirmed", "服务器活动状态已更新", false);
                        }
                        // Status results are the only ones here dispatched with true as the second
                        // argument.
                        shareCampaignClient.dispatchResult(jSONObject, true);
                        return;
                    }
                    if ("invitations".equals(str)) {
                        // Invitation and binding responses are validated and stored before the
                        // generic confirmation is sent; any other action name skips both and is
                        // still reported as confirmed.
                        ShareCampaignClient.validateInvitationConfirmation(jSONObjectPostCampaignRequest);
                        shareCampaignClient.saveInvitation(jSONObjectPostCampaignRequest);
                    } else if ("bindings".equals(str)) {
                        ShareCampaignClient.validateBinding(jSONObjectPostCampaignRequest);
                        shareCampaignClient.saveBinding(jSONObjectPostCampaignRequest);
                    }
                    shareCampaignClient.dispatchResult(shareCampaignClient.buildResult(true, str, "confirmed", "服务器已确认", false), false);
                } catch (CampaignException e) {
                    // Campaign errors pass their own code and message through, and any other
                    // exception is reported as network_unavailable.
                    shareCampaignClient.dispatchResult(shareCampaignClient.buildResult(false, str, e.code, e.message, false), false);
                } catch (Exception unused) {
                    shareCampaignClient.dispatchResult(shareCampaignClient.buildResult(false, str, "network_unavailable", "活动服务暂时不可用，请稍后重试", false), false);
                } finally {
                    // The action's busy flag is cleared on every exit, including the early return
                    // for status, so the action can run again; an action without a flag is
                    // skipped.
                    AtomicBoolean busyFlagFor = shareCampaignClient.busyFlagFor(str);
                    if (busyFlagFor != null) {
                        busyFlagFor.set(false);
                    }
                }
                return;
        }
    }

    public FlowTask(MainActivity mainActivity, Object obj, Comparable comparable, int i) {
        this.kind = i;
        this.owner = mainActivity;
        this.extra = obj;
        this.value = comparable;
    }

    public FlowTask(MainActivity mainActivity, String str, JSONObject jSONObject) {
        this.kind = 3;
        this.extra = jSONObject;
        this.owner = mainActivity;
        this.value = str;
    }
}
