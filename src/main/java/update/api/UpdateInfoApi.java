/*
 * Declares the remote call, marked with ThorApi as requiring auth in scope houtu, that sends an
 * UpdateRequest and returns the UpdateResponse through a ThorCallback.
 */
package update.api;

import com.jalnelix.android.lib.protocol.thor.ThorApi;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.wdupdate.lib.update.UpdateRequest;
import com.jalnelix.wdupdate.lib.update.UpdateResponse;

/**
 * desc   : Thor更新及版本检测获取线上包信息
 */
public interface UpdateInfoApi {
    @ThorApi(auth = true, scope = "houtu", name = "grey.getUpdateInfo", version = "1.0")
    void requestUpdateInfo(UpdateRequest updateRequest, ThorCallback<UpdateResponse> thorCallback);
}
