// Stand-in for Minecraft's BlockableEventLoop: only what this project calls.
package net.minecraft.util.thread;

/** The thread that runs the game's tasks; here every task runs on the caller's thread. */
public abstract class BlockableEventLoop<R extends Runnable> {
}
