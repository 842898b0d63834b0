/*
 * Converts KubeJS server-script source into machine-recipe candidates, and writes a document's
 * machine recipes back out as a script. parse tokenizes the source and walks the tokens once. It
 * keeps a stack of constant bindings and a parallel stack of "dynamic" flags, one entry per brace
 * block. Recognised recipe call chains, and calls to helpers declared as arrow functions, are
 * evaluated through Cursor into JSON recipes. Anything it cannot evaluate literally becomes an
 * error candidate that records its source span. export emits `event.custom(...).id(...)` lines,
 * which parse reads back through its custom branch.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

/** Deterministic KubeJS import and exact, script-safe machine-recipe export. */
public final class BeeDesignerMachineScripts {
	/**
	 * Holds either a parsed recipe with an empty error, or a null recipe with a message; start is
	 * the first token's start and end is the last token's end.
	 */
	public record Candidate(String id, JsonObject recipe, String error, int line, int start, int end) {
		public boolean parsed() {
			return error.isEmpty();
		}
	}

	/**
	 * Matches a leading "<digits>x <rest>" prefix, e.g. "3x minecraft:stone" gives group 1 = 3 and
	 * group 2 = minecraft:stone; DOTALL lets the rest span newlines.
	 */
	private static final Pattern COUNT = Pattern.compile("^([0-9]+)x\\s+(.+)$", Pattern.DOTALL);
	private final List<BeeDesignerScriptTokens.Token> tokens;
	/**
	 * Each opening brace pushes a copy of the enclosing map, so constants declared inside a block
	 * disappear at its closing brace while outer ones stay visible.
	 */
	private final ArrayDeque<Map<String, JsonElement>> scopes = new ArrayDeque<>();
	/**
	 * Runs parallel to scopes; true means the block may run conditionally or repeatedly, so recipe
	 * calls inside it are recorded as errors instead of being evaluated.
	 */
	private final ArrayDeque<Boolean> dynamicScopes = new ArrayDeque<>();
	/**
	 * Maps a helper name to its parameters and the token index of its body chain; it is never
	 * scoped or cleared, so a helper stays callable after its declaring block closes.
	 */
	private final Map<String, Macro> macros = new HashMap<>();

	/**
	 * The root scope is non-dynamic, so top-level calls are evaluated.
	 */
	private BeeDesignerMachineScripts(String source) {
		tokens = BeeDesignerScriptTokens.read(source);
		scopes.push(new HashMap<>());
		dynamicScopes.push(false);
	}

	public static List<Candidate> parse(String source) {
		// 8_388_608 bytes is 8 MiB, measured in UTF-8 before any tokenizing.
		if (source.getBytes(StandardCharsets.UTF_8).length > 8_388_608) {
			throw new IllegalArgumentException("Script exceeds the source import budget");
		}
		return new BeeDesignerMachineScripts(source).parse();
	}

	private List<Candidate> parse() {
		List<Candidate> output = new ArrayList<>();
		// Set by a control keyword and cleared at the next brace, semicolon or closing brace, so a
		// braceless body such as `if (x) event.custom(...)` is still treated as dynamic.
		boolean pendingDynamic = false;
		for (int index = 0; index < tokens.size(); index++) {
			BeeDesignerScriptTokens.Token token = tokens.get(index);
			// The null check keeps string literals whose text equals a keyword from triggering
			// this.
			if (token.string() == null && List.of("if", "for", "while", "switch", "function", "try", "catch", "class", "with").contains(token.text())) {
				pendingDynamic = true;
			}
			if (token.is("{")) {
				scopes.push(new HashMap<>(scopes.peek()));
				// Matches `ServerEvents . recipes ( event => {` by checking the tokens at offsets
				// 6, 4 and 1 back; the dot, parenthesis and parameter name in between are not
				// checked.
				boolean recipeHandler = index >= 6 && tokens.get(index - 6).is("ServerEvents") && tokens.get(index - 4).is("recipes") && tokens.get(index - 1).is("=>");
				// Only the recipe handler body, reached without a control keyword, stays
				// non-dynamic; every other block inherits or gains the dynamic flag.
				dynamicScopes.push(dynamicScopes.peek() || pendingDynamic || !recipeHandler);
				pendingDynamic = false;
				continue;
			}
			// The size check keeps stray closing braces from popping the root scope.
			if (token.is("}") && scopes.size() > 1) {
				scopes.pop();
				dynamicScopes.pop();
				pendingDynamic = false;
				continue;
			}
			if (token.is(";")) {
				pendingDynamic = false;
				continue;
			}
			if (token.is("const") && index + 3 < tokens.size() && tokens.get(index + 2).is("=")) {
				// In a dynamic context nothing is bound, and returning index leaves the value
				// tokens to be scanned normally; otherwise constant returns the index just past
				// what it consumed.
				int next = dynamicScopes.peek() || pendingDynamic ? index : constant(index);
				if (next > index) {
					// The minus one offsets the loop's own increment.
					index = next - 1;
				}
				continue;
			}
			Chain chain = chain(index);
			if (chain != null) {
				if (dynamicScopes.peek() || pendingDynamic) {
					output.add(new Candidate("", null, "Conditional or function body preserved without evaluation", token.line(), token.start(), tokens.get(chain.end() - 1).end()));
				} else {
					output.add(candidate(chain, scopes.peek(), token.start(), tokens.get(chain.end() - 1).end(), token.line()));
				}
				// Skips straight to the chain's last token, so nested braces in its arguments
				// never push scopes.
				index = chain.end() - 1;
			} else if (macros.containsKey(token.text()) && index + 1 < tokens.size() && tokens.get(index + 1).is("(")) {
				Macro macro = macros.get(token.text());
				// close runs outside the try, so an unclosed parenthesis here propagates out of
				// parse instead of becoming a candidate.
				int end = close(index + 1) + 1;
				try {
					List<JsonElement> arguments = new Cursor(index + 2, scopes.peek()).arguments();
					if (arguments.size() != macro.parameters().size()) {
						throw new IllegalArgumentException("Helper argument count differs from its literal declaration");
					}
					// Starts from the caller's scope, so the helper body sees constants visible at
					// the call site; parameters override names they share.
					Map<String, JsonElement> bindings = new HashMap<>(scopes.peek());
					for (int argument = 0; argument < arguments.size(); argument++) {
						bindings.put(macro.parameters().get(argument), arguments.get(argument));
					}
					// The check runs after argument evaluation, so an argument error is reported
					// ahead of this one.
					if (dynamicScopes.peek() || pendingDynamic) {
						throw new IllegalArgumentException("Conditional helper invocation preserved without evaluation");
					}
					// Re-reads the body chain at its declaration tokens with the argument
					// bindings, while the recorded span is the call site.
					output.add(candidate(chain(macro.body()), bindings, token.start(), tokens.get(end - 1).end(), token.line()));
				} catch (IllegalArgumentException error) {
					output.add(new Candidate("", null, error.getMessage(), token.line(), token.start(), tokens.get(end - 1).end()));
				}
				index = end - 1;
			}
			// Checked after each addition, so the 2049th candidate throws.
			if (output.size() > 2_048) {
				throw new IllegalArgumentException("Script exceeds 2048 recipe declarations");
			}
		}
		return List.copyOf(output);
	}

	/**
	 * Returns the index after the declaration when it binds a constant or helper; returning start
	 * means nothing was bound.
	 */
	private int constant(int start) {
		String name = tokens.get(start + 1).text();
		int valueStart = start + 3;
		if (tokens.get(valueStart).is("(")) {
			int close = close(valueStart);
			if (close + 2 < tokens.size() && tokens.get(close + 1).is("=>") && chain(close + 2) != null) {
				List<String> params = new ArrayList<>();
				// Parameters sit at every other token: identifier, comma, identifier and so on;
				// `()` yields a helper with no parameters, and any other shape abandons the
				// declaration.
				for (int param = valueStart + 1; param < close; param += 2) {
					if (!tokens.get(param).text().matches("[A-Za-z_$][A-Za-z0-9_$]*") || (param + 1 < close && !tokens.get(param + 1).is(","))) {
						return start;
					}
					params.add(tokens.get(param).text());
				}
				macros.put(name, new Macro(List.copyOf(params), close + 2));
				// The helper body is only located here; it is evaluated per call.
				return chain(close + 2).end();
			}
		}
		try {
			Cursor cursor = new Cursor(valueStart, scopes.peek());
			JsonElement value = cursor.value(0);
			// The value must be followed by the end of input, a semicolon, or a token on a later
			// line; e.g. `const a = 1 + 2` stops at `+` on the same line, so `a` is left unbound.
			if (cursor.position != tokens.size() && !tokens.get(cursor.position).is(";") && tokens.get(cursor.position).line() <= tokens.get(cursor.position - 1).line()) {
				return start;
			}
			scopes.peek().put(name, value);
			return cursor.position;
		} catch (IllegalArgumentException ignored) {
			return start;
		}
	}

	/**
	 * For `event.recipes.mbd2.foo(...)`, offset 4 gives the host, offset 6 gives the type and
	 * offset 7 is the opening parenthesis, so arguments start at offset 8; hosts outside the three
	 * listed return null.
	 */
	private Chain chain(int index) {
		if (index + 7 < tokens.size() && tokens.get(index).is("event") && tokens.get(index + 1).is(".")
				&& tokens.get(index + 2).is("recipes") && tokens.get(index + 3).is(".") && tokens.get(index + 5).is(".") && tokens.get(index + 7).is("(")) {
			String host = tokens.get(index + 4).text();
			if (List.of("modern_industrialization", "mbd2", "modular_machinery_reborn").contains(host)) {
				return new Chain(host, tokens.get(index + 6).text(), index + 8, chainEnd(index + 7));
			}
		}
		if (index + 3 < tokens.size() && tokens.get(index).is("event") && tokens.get(index + 1).is(".")
				&& tokens.get(index + 2).is("custom") && tokens.get(index + 3).is("(")) {
			return new Chain("custom", "", index + 4, chainEnd(index + 3));
		}
		return null;
	}

	/**
	 * Extends over trailing `.name(...)` calls, e.g. `event.custom({...}).id("x")` ends just past
	 * the id call's closing parenthesis.
	 */
	private int chainEnd(int open) {
		int end = close(open) + 1;
		while (end + 2 < tokens.size() && tokens.get(end).is(".") && tokens.get(end + 2).is("(")) {
			end = close(end + 2) + 1;
		}
		return end;
	}

	/**
	 * Expects `from` to be an opening parenthesis and returns the index of its matching close.
	 */
	private int close(int from) {
		int depth = 0;
		for (int index = from; index < tokens.size(); index++) {
			BeeDesignerScriptTokens.Token token = tokens.get(index);
			if (token.is("(")) {
				depth++;
			} else if (token.is(")") && --depth == 0) {
				return index;
			}
		}
		throw new IllegalArgumentException("Unclosed call at line " + tokens.get(from).line());
	}

	/**
	 * The cursor consumes the first argument list through its `)`, leaving it on the first chained
	 * dot; each chained call is then applied in source order until the chain ends, and any runtime
	 * failure becomes an error candidate.
	 */
	private Candidate candidate(Chain chain, Map<String, JsonElement> scope, int start, int end, int line) {
		try {
			Cursor cursor = new Cursor(chain.arguments(), scope);
			List<JsonElement> arguments = cursor.arguments();
			JsonObject recipe;
			if (chain.host().equals("custom")) {
				require(arguments, 1);
				// deepCopy gives the candidate its own JSON, apart from the parsed argument.
				recipe = arguments.getFirst().getAsJsonObject().deepCopy();
				if (BeeDesignerMachineRecipes.host(recipe) == null) {
					throw new IllegalArgumentException("Not a supported machine recipe");
				}
			} else {
				recipe = BeeDesignerDocument.recipe(chain.host() + ":" + chain.type());
				if (chain.host().equals("modern_industrialization")) {
					// Modern Industrialization takes (eu, duration), mbd2 takes no arguments and
					// defaults to duration 20 and priority 0, and the remaining host takes
					// (machine, time) with an empty requirements array.
					require(arguments, 2);
					recipe.add("eu", arguments.get(0));
					recipe.add("duration", arguments.get(1));
				} else if (chain.host().equals("mbd2")) {
					require(arguments, 0);
					recipe.addProperty("duration", 20);
					recipe.addProperty("priority", 0);
				} else {
					require(arguments, 2);
					recipe.add("machine", arguments.get(0));
					recipe.add("time", arguments.get(1));
					recipe.add("requirements", new JsonArray());
				}
			}
			String id = "";
			while (cursor.position < chain.end()) {
				cursor.expect(".");
				String method = tokens.get(cursor.position++).text();
				cursor.expect("(");
				List<JsonElement> values = cursor.arguments();
				if (method.equals("id")) {
					require(values, 1);
					// ResourceLocation.parse gives ids without a colon the minecraft namespace and
					// throws on invalid characters, which the catch below turns into an error
					// candidate.
					id = ResourceLocation.parse(values.getFirst().getAsString()).toString();
				} else {
					apply(recipe, method, values);
				}
			}
			// For mbd2 the id can also come from an id property carried inside the recipe JSON.
			if (id.isEmpty() && BeeDesignerMachineRecipes.host(recipe) == BeeDesignerMachineRecipes.Host.MBD2) {
				id = BeeDesignerDocument.text(recipe, "id", "");
			}
			if (id.isEmpty()) {
				// The first 24 hex characters (96 bits) of the SHA-256 of the recipe JSON;
				// identical recipes get the same id.
				id = "bee_designer:imported/" + hash(recipe.toString()).substring(0, 24);
			}
			BeeDesignerMachineRecipes.recipeIdentity(recipe, id);
			return new Candidate(id, recipe, "", line, start, end);
		} catch (RuntimeException error) {
			String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
			return new Candidate("", null, message, line, start, end);
		}
	}

	/**
	 * Dispatches on the recipe's host and the method name; duration, width, height, priority and
	 * progressData are copied verbatim for any host, and every other call fails the candidate.
	 */
	private static void apply(JsonObject recipe, String method, List<JsonElement> arguments) {
		BeeDesignerMachineRecipes.Host host = BeeDesignerMachineRecipes.host(recipe);
		if (host == BeeDesignerMachineRecipes.Host.MI && List.of("itemIn", "itemOut", "fluidIn", "fluidOut").contains(method)) {
			require(arguments, 1);
			String kind = method.startsWith("item") ? "item" : "fluid";
			BeeDesignerMachineRecipes.append(recipe, kind, method.endsWith("In"),
					material(arguments.getFirst().getAsString(), kind));
		} else if (host == BeeDesignerMachineRecipes.Host.MBD2
				&& List.of("inputItems", "outputItems", "inputFluids", "outputFluids").contains(method)) {
			String kind = method.endsWith("Items") ? "item" : "fluid";
			// mbd2 calls are variadic, and each string argument becomes its own entry.
			for (JsonElement value : arguments) {
				BeeDesignerMachineRecipes.append(recipe, kind, method.startsWith("input"),
						material(value.getAsString(), kind));
			}
		} else if (host == BeeDesignerMachineRecipes.Host.MBD2 && List.of("inputFE", "outputFE").contains(method)) {
			require(arguments, 1);
			JsonObject value = new JsonObject();
			value.add("amount", arguments.getFirst());
			BeeDesignerMachineRecipes.append(recipe, "energy", method.equals("inputFE"), value);
		} else if (host == BeeDesignerMachineRecipes.Host.MMR
				&& List.of("requireItem", "produceItem", "requireEnergy").contains(method)) {
			// Accepts (ingredient, x, y) or (ingredient, chance, x, y); requireEnergy allows only
			// the three-argument form.
			if (arguments.size() != 3 && (arguments.size() != 4 || method.equals("requireEnergy"))) {
				throw new IllegalArgumentException("Unsupported MMR arguments: " + method);
			}
			String kind = method.equals("requireEnergy") ? "energy" : "item";
			JsonObject value = new JsonObject();
			if (kind.equals("energy")) {
				value.add("amount", arguments.getFirst());
			} else {
				value = material(arguments.getFirst().getAsString(), kind);
			}
			// requireItem and requireEnergy are inputs; produceItem is an output.
			BeeDesignerMachineRecipes.append(recipe, kind, !method.equals("produceItem"), value);
			// Takes the entry just appended so its position and chance can be attached.
			JsonObject entry = BeeDesignerMachineRecipes.entries(recipe).getLast().node();
			JsonObject position = new JsonObject();
			position.add("x", arguments.get(arguments.size() - 2).deepCopy());
			position.add("y", arguments.getLast().deepCopy());
			entry.add("position", position);
			if (arguments.size() == 4) {
				entry.add("chance", arguments.get(1));
			}
		} else if (List.of("duration", "width", "height", "priority", "progressData").contains(method)) {
			require(arguments, 1);
			recipe.add(method, arguments.getFirst().deepCopy());
		} else {
			throw new IllegalArgumentException("Unsupported call preserved in original source: " + method);
		}
	}

	/**
	 * Parses "3x id[key=value,...]" for items, or "id amount" for fluids; e.g. "minecraft:water
	 * 1000" gives {fluid: minecraft:water, amount: 1000}, and a trailing amount overrides any "Nx"
	 * prefix.
	 */
	public static JsonObject material(String value, String resource) {
		String expression = value.strip();
		int count = 1;
		Matcher amount = COUNT.matcher(expression);
		if (amount.matches()) {
			// intValueExact throws for counts beyond int range; COUNT accepts only digits, so a
			// count below 1 can only be zero.
			count = new BigDecimal(amount.group(1)).intValueExact();
			expression = amount.group(2).strip();
		}
		if (resource.equals("fluid")) {
			int space = expression.lastIndexOf(' ');
			if (space >= 0) {
				count = new BigDecimal(expression.substring(space + 1)).intValueExact();
				expression = expression.substring(0, space).strip();
			}
			JsonObject fluid = new JsonObject();
			boolean tag = expression.startsWith("#");
			fluid.addProperty(tag ? "tag" : "fluid",
					ResourceLocation.parse(tag ? expression.substring(1) : expression).toString());
			fluid.addProperty("amount", count);
			return fluid;
		}
		JsonObject item = new JsonObject();
		int open = expression.indexOf('[');
		String id = open < 0 ? expression : expression.substring(0, open);
		if (id.startsWith("#")) {
			if (open >= 0) {
				throw new IllegalArgumentException("Tag components require an explicit ingredient");
			}
			item.addProperty("tag", ResourceLocation.parse(id.substring(1)).toString());
			item.addProperty("count", count);
			if (count < 1) {
				throw new IllegalArgumentException("Item count must be positive");
			}
			return item;
		}
		item.addProperty("id", ResourceLocation.parse(id).toString());
		item.addProperty("count", count);
		if (open >= 0) {
			if (!expression.endsWith("]")) {
				throw new IllegalArgumentException("Unclosed item component list");
			}
			JsonObject components = new JsonObject();
			// Splits at top-level commas; e.g. "[foo=1,bar={a:2}]" yields "foo=1" and "bar={a:2}".
			for (String part : splitComponents(expression.substring(open + 1, expression.length() - 1))) {
				int separator = part.indexOf('=');
				if (separator < 1) {
					throw new IllegalArgumentException("Unsupported item component: " + part);
				}
				String key = ResourceLocation.parse(part.substring(0, separator).strip()).toString();
				String literal = part.substring(separator + 1);
				try {
					// The literal is wrapped as SNBT `{value:...}` so any tag type parses, then
					// encoded to JSON through the compound codec and unwrapped.
					CompoundTag tag = TagParser.parseTag("{value:" + literal + "}");
					JsonObject encoded = CompoundTag.CODEC.encodeStart(JsonOps.INSTANCE, tag).getOrThrow().getAsJsonObject();
					// Keys are compared after normalisation, so custom_name and
					// minecraft:custom_name count as duplicates.
					if (components.has(key)) {
						throw new IllegalArgumentException("Duplicate component: " + key);
					}
					components.add(key, encoded.get("value"));
				} catch (CommandSyntaxException error) {
					throw new IllegalArgumentException("Invalid component " + key, error);
				}
			}
			item.add("components", components);
		}
		if (count < 1) {
			throw new IllegalArgumentException("Item count must be positive");
		}
		return BeeDesignerMachineRecipes.itemMaterial(item);
	}

	/**
	 * Braces and brackets share one depth counter without matching their kinds; commas inside
	 * quotes or nested groups do not split, and an empty input yields one empty part, which
	 * material then rejects.
	 */
	private static List<String> splitComponents(String value) {
		List<String> output = new ArrayList<>();
		int start = 0;
		int depth = 0;
		char quote = 0;
		boolean escaped = false;
		for (int index = 0; index < value.length(); index++) {
			char current = value.charAt(index);
			if (quote != 0) {
				if (escaped) {
					escaped = false;
				} else if (current == '\\') {
					escaped = true;
				} else if (current == quote) {
					quote = 0;
				}
				continue;
			}
			if (current == '\'' || current == '"') {
				quote = current;
			} else if (current == '{' || current == '[') {
				// Nesting is capped at 24 levels.
				if (++depth > 24) {
					throw new IllegalArgumentException("Item component nesting exceeds 24 levels");
				}
			} else if (current == '}' || current == ']') {
				depth--;
			} else if (current == ',' && depth == 0) {
				output.add(value.substring(start, index));
				start = index + 1;
			}
		}
		if (quote != 0 || depth != 0) {
			throw new IllegalArgumentException("Unbalanced component expression");
		}
		output.add(value.substring(start));
		return output;
	}

	private static void require(List<JsonElement> arguments, int count) {
		if (arguments.size() != count) {
			throw new IllegalArgumentException("Expected " + count + " literal arguments");
		}
	}

	/**
	 * Returns 64 lowercase hex characters; every Java platform must provide SHA-256, so the
	 * wrapped exception is not expected.
	 */
	public static String hash(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException error) {
			throw new IllegalStateException(error);
		}
	}

	public static String export(JsonObject document) {
		// The header matches the handler shape that parse treats as non-dynamic, so exported lines
		// are evaluated when re-imported.
		StringBuilder source = new StringBuilder("// Bee Designer: install separately in kubejs/server_scripts.\nServerEvents.recipes(event => {\n");
		for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("recipes").entrySet()) {
			JsonObject recipe = entry.getValue().getAsJsonObject();
			if (BeeDesignerMachineRecipes.host(recipe) != null) {
				JsonObject exported = recipe.deepCopy();
				// Identity is rewritten on a copy, leaving the stored document untouched.
				BeeDesignerMachineRecipes.recipeIdentity(exported, entry.getKey());
				// Formatting the key as a JsonPrimitive quotes and escapes it as a valid script
				// string literal.
				source.append("  event.custom(").append(exported).append(").id(")
						.append(new JsonPrimitive(entry.getKey())).append(");\n");
			}
		}
		return source.append("});\n").toString();
	}

	private record Macro(List<String> parameters, int body) {}

	private record Chain(String host, String type, int arguments, int end) {}

	/**
	 * Evaluates literal script values from the token list into JSON, resolving identifiers against
	 * the given scope; position advances as tokens are consumed.
	 */
	private final class Cursor {
		private int position;
		private final Map<String, JsonElement> scope;

		private Cursor(int position, Map<String, JsonElement> scope) {
			this.position = position;
			this.scope = scope;
		}

		private void expect(String text) {
			if (position >= tokens.size() || !tokens.get(position).is(text)) {
				throw new IllegalArgumentException("Expected " + text + " in literal recipe call");
			}
			position++;
		}

		/**
		 * Reads comma-separated values up to and including `)`; a trailing comma is accepted, and
		 * the 65th argument throws.
		 */
		private List<JsonElement> arguments() {
			List<JsonElement> output = new ArrayList<>();
			while (position < tokens.size() && !tokens.get(position).is(")")) {
				output.add(value(0));
				if (output.size() > 64) {
					throw new IllegalArgumentException("Too many literal arguments");
				}
				if (!tokens.get(position).is(")")) {
					expect(",");
				}
			}
			expect(")");
			return output;
		}

		/**
		 * depth limits nested objects, arrays and progress coordinates to 24 levels; template
		 * strings, regular expressions and unknown identifiers fail with a "preserved" message.
		 */
		private JsonElement value(int depth) {
			if (depth > 24 || position >= tokens.size()) {
				throw new IllegalArgumentException("Invalid or excessive literal nesting");
			}
			BeeDesignerScriptTokens.Token token = tokens.get(position++);
			if (token.string() != null) {
				if (token.text().startsWith("`") || token.text().startsWith("/")) {
					throw new IllegalArgumentException("Template or regular expression preserved without evaluation");
				}
				return new JsonPrimitive(token.string());
			}
			if (token.is("{")) {
				JsonObject output = new JsonObject();
				while (position < tokens.size() && !tokens.get(position).is("}")) {
					BeeDesignerScriptTokens.Token key = tokens.get(position++);
					expect(":");
					// Key tokens are not type-checked; a quoted key uses its string content and
					// anything else uses its raw text.
					String name = key.string() == null ? key.text() : key.string();
					if (output.has(name)) {
						throw new IllegalArgumentException("Duplicate literal property: " + name);
					}
					output.add(name, value(depth + 1));
					if (position >= tokens.size() || !tokens.get(position).is("}")) {
						expect(",");
					}
				}
				expect("}");
				return output;
			}
			if (token.is("[")) {
				JsonArray output = new JsonArray();
				while (position < tokens.size() && !tokens.get(position).is("]")) {
					output.add(value(depth + 1));
					if (position >= tokens.size() || !tokens.get(position).is("]")) {
						expect(",");
					}
				}
				expect("]");
				return output;
			}
			// Only `ProgressData.create()` followed by optional `.x(v)` and `.y(v)` calls is
			// accepted, producing {position: {x, y}}.
			if (token.is("ProgressData")) {
				expect(".");
				expect("create");
				expect("(");
				expect(")");
				JsonObject output = new JsonObject();
				JsonObject position = BeeDesignerMachineRecipes.position(74, 8);
				// The local position object shadows the field, so the cursor index is reached
				// through this.position.
				while (this.position < tokens.size() && tokens.get(this.position).is(".")) {
					this.position++;
					String axis = this.position < tokens.size() ? tokens.get(this.position++).text() : "";
					if (!axis.equals("x") && !axis.equals("y")) {
						throw new IllegalArgumentException("Unsupported progress data call: " + axis);
					}
					expect("(");
					position.add(axis, value(depth + 1));
					expect(")");
				}
				output.add("position", position);
				return output;
			}
			if (token.is("true") || token.is("false")) {
				return new JsonPrimitive(token.is("true"));
			}
			if (token.is("null")) {
				return JsonNull.INSTANCE;
			}
			if (scope.containsKey(token.text())) {
				// Returns a copy, so later changes to one recipe never alter the bound constant.
				return scope.get(token.text()).deepCopy();
			}
			try {
				// BigDecimal keeps the literal's exact digits, e.g. 1.50 stays 1.50 rather than
				// becoming a double.
				return new JsonPrimitive(new BigDecimal(token.text()));
			} catch (NumberFormatException ignored) {
				throw new IllegalArgumentException("Unresolved expression preserved: " + token.text());
			}
		}
	}
}
