/*
 * Stand-in for the account SDK's service factory cloud.CloudServiceFactory, which no registry
 * serves. Sign-in is not rebuilt: there is no account server, so the service it makes for an app id
 * answers each call with an IOException, as a request that reaches no server does.
 */
package cloud;

import com.platform.account.net.netrequest.service.CloudInnerService;

import java.io.IOException;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CloudServiceFactory {

    private CloudServiceFactory() {
    }

    public static CloudInnerService createCloudService(String appId) {
        return request -> new NoServerCall<>();
    }

    private static final class NoServerCall<T> implements Call<T> {
        private volatile boolean executed;
        private volatile boolean canceled;

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            throw new IOException("no account server");
        }

        @Override
        public void enqueue(Callback<T> callback) {
            executed = true;
            callback.onFailure(this, new IOException("no account server"));
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new NoServerCall<>();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://account.invalid/").build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
