// Stand-in for EMI's ListEmiIngredient: the stacks one ingredient may be.
package dev.emi.emi.api.stack;

import java.util.List;

public record ListEmiIngredient(List<EmiStack> stacks) implements EmiIngredient {
}
