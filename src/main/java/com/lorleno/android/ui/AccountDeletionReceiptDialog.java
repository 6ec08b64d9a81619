/*
 * Lists the account's stored deletion receipts in a dialog and, when one is picked, opens a second
 * dialog that asks the account session for the status of that archived request. Each list label
 * carries a date derived from the receipt's delete-by timestamp. The chosen receipt's request_id
 * goes to checkArchivedDeletion, whose result text or error message replaces the placeholder
 * message.
 */
package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorleno.android.account.AccountDeletion;
import com.lorleno.android.account.AccountSession;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountDeletionReceiptDialog {
    static void show(Activity activity, AccountSession account) {
        JSONArray receipts = account.deletionReceipts();
        // With no receipts, no dialog is built at all.
        if (receipts.length() == 0) return;

        String[] labels = new String[receipts.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject receipt = receipts.optJSONObject(i);
            // The label date is the result's personal_data_delete_by seconds minus 86,400 (one
            // day), then scaled to milliseconds; for example 1,700,086,400 becomes 1,700,000,000
            // s. A receipt without a result object yields 0, so its label shows the date of epoch
            // zero.
            long requestedAt = receipt != null && receipt.optJSONObject("result") != null
                    ? receipt.optJSONObject("result").optLong("personal_data_delete_by") - 86_400L : 0L;
            labels[i] = "Deletion receipt · " + DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new Date(requestedAt * 1_000L));
        }
        new AlertDialog.Builder(activity).setTitle("Previous deletion status").setItems(labels,
                (dialog, index) -> {
                    JSONObject receipt = receipts.optJSONObject(index);
                    // A tap while the session is busy starts no check.
                    if (receipt == null || account.busy) return;
                    AlertDialog status = new AlertDialog.Builder(activity)
                            .setTitle("Account deletion status").setMessage("Checking deletion status…")
                            .setPositiveButton("Close", null).create();
                    // The status dialog is shown before the check starts, so either callback
                    // updates a dialog that is already on screen.
                    status.show();
                    account.checkArchivedDeletion(receipt.optString("request_id"),
                            result -> status.setMessage(AccountDeletion.resultText(result)),
                            error -> status.setMessage(error.getMessage()));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
