// Stand-in for FML's FMLCommonSetupEvent: posted on each mod bus; enqueued work runs after all listeners.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> results = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> result = CompletableFuture.runAsync(runnable, work::add);
        results.add(result);
        return result;
    }

    /** Runs the enqueued work in order; a failure in it fails loading (CompletionException). */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        results.forEach(CompletableFuture::join);
    }
}
