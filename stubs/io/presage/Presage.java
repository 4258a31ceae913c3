// Stand-in for the Presage SDK class io.presage.Presage: keeps the context it was given and the
// bundles it was started with.
package io.presage;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class Presage {

    private static final Presage instance = new Presage();

    private Context context;
    // one entry per start, null for a start without a bundle
    private final List<Bundle> starts = new ArrayList<>();

    public static Presage getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void start() {
        starts.add(null);
    }

    public void start(Bundle bundle) {
        starts.add(bundle);
    }

    public List<Bundle> getStarts() {
        return starts;
    }
}
