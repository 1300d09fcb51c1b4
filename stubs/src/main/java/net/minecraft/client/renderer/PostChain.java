// Stand-in for Minecraft's PostChain: only what this project calls.
package net.minecraft.client.renderer;

/** A post-processing effect; here it draws nothing. */
public class PostChain {
    public void process(float partialTick) {
    }
}
