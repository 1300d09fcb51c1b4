/*
 * Hides blocks on the client, one position at a time. getModelData runs per position when a
 * block's model data is gathered. For positions that HiddenBlocks.isHidden reports, it adds a
 * marker property. Other positions are reported through HiddenBlocks.built. getQuads then sees the
 * marker in the passed ModelData and draws nothing, so only positions that were hidden when their
 * data was gathered end up empty.
 */
package com.galtaria.diegesis.neoforge;

import com.galtaria.diegesis.impl.client.HiddenBlocks;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Wraps a block model so that it draws nothing at positions HiddenBlocks reports as hidden. */
final class HideableModel extends BakedModelWrapper<BakedModel> {
	/**
	 * Acts purely as a marker: getQuads tests whether the property is present, never its Boolean
	 * value.
	 */
	private static final ModelProperty<Boolean> HIDDEN = new ModelProperty<>();

	HideableModel(BakedModel model) {
		super(model);
	}

	@Override
	public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
		// The hidden marker is added on top of the wrapped model's own data, so any properties the
		// original model needs are kept.
		ModelData own = super.getModelData(level, pos, state, data);
		// Hidden positions are marked so getQuads returns nothing; visible ones are reported as built.
		if (HiddenBlocks.isHidden(pos))
			return own.derive().with(HIDDEN, true).build();
		HiddenBlocks.built(pos);
		return own;
	}

	@Override
	public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
			RenderType renderType) {
		// An empty list removes every face for every side and render type. Positions without the
		// marker fall through to the wrapped model unchanged.
		return data.has(HIDDEN) ? List.of() : super.getQuads(state, side, random, data, renderType);
	}
}
