// Part of the cloud stand-in (see Cloud): tasks sync. Filled in below.
package com.lorleno.cloud;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class TaskSync {
    TaskSync(Cloud cloud) {}
    void seed(String user) {}
    MockResponse handle(RecordedRequest request, String path) { return Http.error(404, "not_found"); }
    MockResponse events(RecordedRequest request) { return Http.error(404, "not_found"); }
}
