/* Stand-in for Amazon GameCircle's achievements: keeps each achievement's progress (0 to 100). */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, Float> sProgress = new HashMap<String, Float>();

    /**
     * Progress stays in a static map shared by all clients, and nothing is sent to Amazon's
     * service.
     */
    public AGResponseHandle<UpdateProgressResponse> updateProgress(String id, float percentComplete) {
        boolean error = id == null || percentComplete < 0 || percentComplete > 100;
        if (!error) {
            Float current = sProgress.get(id);
            sProgress.put(id, Math.max(percentComplete, current != null ? current : 0f));
        }
        return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(error));
    }

    /** The progress kept for an achievement, or null. */
    public static Float getProgress(String id) {
        return sProgress.get(id);
    }

    public static void reset() {
        sProgress.clear();
    }
}
