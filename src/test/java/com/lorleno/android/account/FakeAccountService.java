package com.lorleno.android.account;

import org.json.JSONArray;
import org.json.JSONObject;

/** The account service's answers for a signed-in, unpaid user, as AccountSession's transport. */
final class FakeAccountService implements AccountSession.Transport {
    @Override public JSONObject request(String path, JSONObject body, boolean authenticated) throws Exception {
        return switch (path) {
            case "/v1/auth/email/request" -> new JSONObject().put("challenge_id", "c-1").put("resend_after", 30);
            case "/v1/auth/email/verify" -> new JSONObject().put("access_token", "a").put("refresh_token", "r")
                    .put("expires_in", 3600).put("session_id", "s-1")
                    .put("user", new JSONObject().put("id", "7d1f0f6e-0000-4000-8000-000000000001").put("email", "ada@example.com"));
            case "/v1/devices/challenge" -> new JSONObject().put("challenge_id", "d-1").put("signing_text", "sign me");
            case "/v1/devices/register" -> new JSONObject().put("device_id", "ab".repeat(32));
            case "/v1/usage" -> new JSONObject().put("mobile_pro", false);
            case "/v1/devices" -> new JSONObject().put("devices", new JSONArray());
            case "/v1/billing" -> new JSONObject().put("purchase_available", new JSONObject().put("google", true));
            case "/v1/billing/store/context" -> new JSONObject().put("google", new JSONObject().put("available", true)
                    .put("obfuscated_account_id", "abcdefghijklmnop")
                    .put("product_ids", new JSONObject().put("monthly", "lorleno.monthly").put("yearly", "lorleno.yearly"))
                    .put("base_plan_ids", new JSONObject().put("monthly", "monthly").put("yearly", "yearly")));
            default -> new JSONObject();
        };
    }

    /** A signed-out session talking to this service, with every store in memory. */
    static AccountSession session() {
        AccountSession.SessionStorage[] stores = new AccountSession.SessionStorage[7];
        for (int i = 0; i < stores.length; i++) {
            stores[i] = new AccountSession.SessionStorage() {
                JSONObject value;
                public JSONObject load() { return value; }
                public void store(JSONObject next) { value = next; }
                public void forget() { value = null; }
                public void setOwner(String owner) {}
            };
        }
        return new AccountSession(stores, new FakeAccountService());
    }

    static AccountSession signedIn() {
        AccountSession account = session();
        account.requestCode("ada@example.com", "token", null);
        account.verify("123456");
        return account;
    }
}
