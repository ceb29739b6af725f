// Stand-in for the app-set-id client: a random id kept in SharedPreferences "app_set_id".
package client;

import android.content.Context;
import android.content.SharedPreferences;
import app.identifier.ClientProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class ClientImpl implements ClientProvider {
    private final Context context;

    public ClientImpl(Context context) {
        this.context = context;
    }

    @Override
    public Task<String> getClient() {
        synchronized (ClientImpl.class) {
            return Tasks.forResult(loadOrCreateId());
        }
    }

    private String loadOrCreateId() {
        SharedPreferences prefs = context.getSharedPreferences("app_set_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }
}
