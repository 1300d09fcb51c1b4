// Stand-in for FML's FMLLoader: only what this project calls.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static final LoadingModList LOADING = new LoadingModList();

    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        return LOADING;
    }
}
