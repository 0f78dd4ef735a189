package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.WordLists;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for ML Kit's model manager: lists the translate models that WordLists holds. */
public class RemoteModelManager {

    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() { return INSTANCE; }

    @SuppressWarnings("unchecked")
    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        Set<T> models = new HashSet<>();
        if (type == TranslateRemoteModel.class) {
            // Reports word-list languages as downloaded, whereas ML Kit reports the models
            // actually stored on the device.
            for (String lang : WordLists.downloaded()) models.add((T) new TranslateRemoteModel(lang));
        }
        return Tasks.forResult(models);
    }
}
