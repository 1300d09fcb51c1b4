/*
 * Encodes and decodes the station interactions a client sends: each one is a one-byte kind code
 * followed by that kind's fields. read switches on the code, and each record's write emits the
 * same code and the same field order. Click and Spread embed Target values, which use their own
 * one-byte type code in the same way. If a kind or field is added, read and write must change
 * together, because read rejects an unknown code with IllegalArgumentException.
 */
package com.galtaria.diegesis.impl.action;

import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * An interaction with a station, written as a kind byte followed by the
 * action's own fields.
 */
public sealed interface StationAction {
	/**
	 * Limit passed to both writeUtf and readUtf for every name string, so FriendlyByteBuf rejects
	 * a longer name at either end.
	 */
	int MAX_NAME = 64;
	/**
	 * Caps the target count of a Spread on read, so a large varint cannot make the reader loop
	 * past this many targets.
	 */
	int MAX_SPREAD = 64;

	void write(FriendlyByteBuf buf);

	static StationAction read(FriendlyByteBuf buf) {
		// readByte is signed, so kind codes must stay between 0 and 127 to round-trip.
		final int kind = buf.readByte();
		return switch (kind) {
			// Fields are read in Click.write order: target, button byte, then the ClickKind
			// ordinal from writeEnum. Reordering the enum constants changes which kind a given
			// ordinal decodes to.
			case 0 -> new Click(Target.read(buf), buf.readByte(), buf.readEnum(ClickKind.class));
			case 1 -> {
				// Example: a count of 100 on the wire is cut to 64 here.
				final int count = Math.min(buf.readVarInt(), MAX_SPREAD);
				final List<Target> targets = new ArrayList<>(count);
				for (int i = 0; i < count; i++) targets.add(Target.read(buf));
				// The button is read after the targets because Spread.write writes it last.
				yield new Spread(targets, buf.readByte());
			}
			case 4 -> new SetControl(buf.readUtf(MAX_NAME), buf.readFloat());
			case 5 -> new Press(buf.readUtf(MAX_NAME));
			// A null tag from readNbt becomes an empty CompoundTag, so a decoded Custom never has
			// null data.
			case 6 -> new Custom(buf.readUtf(MAX_NAME), Objects.requireNonNullElseGet(buf.readNbt(), CompoundTag::new));
			case 7 -> new Pour(buf.readUtf(MAX_NAME), buf.readUtf(MAX_NAME), buf.readVarInt());
			// The SlotRef is rebuilt from its group name and then its index, which is the order
			// Place.write emits them, before ItemPose's own encoding.
			case 8 -> new Place(new SlotRef(buf.readUtf(MAX_NAME), buf.readVarInt()), ItemPose.read(buf));
			case 9 -> new Pose(new SlotRef(buf.readUtf(MAX_NAME), buf.readVarInt()), ItemPose.read(buf));
			default -> throw new IllegalArgumentException("Unknown station action " + kind);
		};
	}

	/** Every kind of click that moves items. */
	 enum ClickKind { PICKUP, QUICK_MOVE, PICKUP_ALL, PUT_AWAY, SPILL }

	/** What a click points at: one of the station's slots, an inventory slot index, or an output. */
	sealed interface Target {
		void write(FriendlyByteBuf buf);

		static Target read(FriendlyByteBuf buf) {
			// Type codes 0, 1 and 2 match the bytes written by Station, Inventory and Output.
			final int type = buf.readByte();
			return switch (type) {
				case 0 -> new Station(new SlotRef(buf.readUtf(MAX_NAME), buf.readVarInt()));
				case 1 -> new Inventory(buf.readVarInt());
				case 2 -> new Output(buf.readUtf(MAX_NAME));
				default -> throw new IllegalArgumentException("Unknown click target " + type);
			};
		}

		record Station(SlotRef slot) implements Target {
			@Override
			public void write(FriendlyByteBuf buf) {
				buf.writeByte(0);
				buf.writeUtf(slot.group(), MAX_NAME);
				buf.writeVarInt(slot.index());
			}
		}

		record Inventory(int index) implements Target {
			@Override
			public void write(FriendlyByteBuf buf) {
				buf.writeByte(1);
				buf.writeVarInt(index);
			}
		}

		record Output(String output) implements Target {
			@Override
			public void write(FriendlyByteBuf buf) {
				buf.writeByte(2);
				buf.writeUtf(output, MAX_NAME);
			}
		}
	}

	/** One click: its target, which mouse button, what kind of click. */
	record Click(Target target, int button, ClickKind kind) implements StationAction {
		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(0);
			target.write(buf);
			buf.writeByte(button);
			buf.writeEnum(kind);
		}
	}

	/** A drag across these targets with one mouse button. */
	record Spread(List<Target> targets, int button) implements StationAction {
		public Spread {
			// List.copyOf stores an unmodifiable copy, so later changes to the caller's list do
			// not reach the record. It throws NullPointerException on a null list or a null
			// element.
			targets = List.copyOf(targets);
		}

		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(1);
			// The size is written as a varint before the targets so read knows how many to expect;
			// only the first MAX_SPREAD targets are sent, as read keeps no more.
			final List<Target> sent = targets.subList(0, Math.min(targets.size(), MAX_SPREAD));
			buf.writeVarInt(sent.size());
			sent.forEach(t -> t.write(buf));
			buf.writeByte(button);
		}
	}

	/** Set a scene control's value. */
	record SetControl(String control, float value) implements StationAction {
		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(4);
			buf.writeUtf(control, MAX_NAME);
			buf.writeFloat(value);
		}
	}

	/** Press a button control. */
	record Press(String control) implements StationAction {
		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(5);
			buf.writeUtf(control, MAX_NAME);
		}
	}

	/** Move an amount between two of the station's tanks. */
	record Pour(String from, String to, int amount) implements StationAction {
		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(7);
			buf.writeUtf(from, MAX_NAME);
			buf.writeUtf(to, MAX_NAME);
			buf.writeVarInt(amount);
		}
	}

	/** Put an item into a station slot with the given pose. */
	record Place(SlotRef slot, ItemPose pose) implements StationAction {
		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(8);
			buf.writeUtf(slot.group(), MAX_NAME);
			buf.writeVarInt(slot.index());
			pose.write(buf);
		}
	}

	/** Change the pose of an item already in a station slot. */
	record Pose(SlotRef slot, ItemPose pose) implements StationAction {
		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(9);
			buf.writeUtf(slot.group(), MAX_NAME);
			buf.writeVarInt(slot.index());
			pose.write(buf);
		}
	}

	/** A named custom action with free-form data. */
	record Custom(String action, CompoundTag data) implements StationAction {
		@Override
		public void write(FriendlyByteBuf buf) {
			buf.writeByte(6);
			buf.writeUtf(action, MAX_NAME);
			// The matching read in StationAction.read turns a null tag into an empty one.
			buf.writeNbt(data);
		}
	}
}
