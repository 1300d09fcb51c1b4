// Stand-in for Fabric API's FabricClientCommandSource: the project only passes it on.
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
