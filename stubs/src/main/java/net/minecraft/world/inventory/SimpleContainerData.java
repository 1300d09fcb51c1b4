// Stand-in for Minecraft's SimpleContainerData: only what this project calls.
package net.minecraft.world.inventory;

/** A row of int values, as a menu reads them. */
public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(int count) {
        this.values = new int[count];
    }

    @Override
    public int get(int index) {
        return values[index];
    }

    @Override
    public void set(int index, int value) {
        values[index] = value;
    }

    @Override
    public int getCount() {
        return values.length;
    }
}
