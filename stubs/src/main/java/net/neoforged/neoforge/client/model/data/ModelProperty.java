// Stand-in for NeoForge's ModelProperty: only what this project calls.
package net.neoforged.neoforge.client.model.data;

/** A key into {@link ModelData}, compared by identity. */
public class ModelProperty<T> {
}
