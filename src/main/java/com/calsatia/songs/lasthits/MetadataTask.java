package com.calsatia.songs.lasthits;

import android.os.AsyncTask;

// TODO(issue 5)
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
