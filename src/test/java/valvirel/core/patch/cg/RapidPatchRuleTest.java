/*
 * Checks that RapidPatchApplicator takes rapid patch rules from ARMR text and reports load and
 * link events for them. Each rule carries base64, gzipped class patch bodies. A loaded target is
 * redefined through a proxy Instrumentation, which records the transformers added and the classes
 * redefined, and lists the test's own Greeter among the loaded classes. Events are kept as short
 * strings, so each test compares the whole sequence. Each test instance builds its own applicator
 * and lists.
 */
package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import renlera.api.rapidpatch.RapidPatch;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.utils.ArmrTestPolicy;

/**
 * Rapid patch rules read from ARMR text reach the class patch transformer the agent installs: a
 * loaded target is redefined from its class file, which the transformer gives its patched methods.
 */
class RapidPatchRuleTest {

	/**
	 * Each entry holds the event type name and rule name, then the reason in parentheses and the
	 * msg after a colon when those extensions are present.
	 */
	private final List<String> events = new ArrayList<>();
	private final List<ClassFileTransformer> transformers = new ArrayList<>();
	private final List<ClassDefinition> redefined = new ArrayList<>();

	private final ArmrRuleEventService ruleEventService = new ArmrRuleEventService() {
		@Override
		public void processEvent(ArmrRuleEvent event, boolean isHighFrequencyEvent) {
			Map<String, String> extensions = event.getSystemExtensions();
			events.add(event.getEventType().getName() + " " + event.getArmrRule().getRuleName()
					+ (extensions.containsKey("reason") ? " (" + extensions.get("reason") + ")" : "")
					+ (extensions.containsKey("msg") ? ": " + extensions.get("msg") : ""));
		}
	};

	/**
	 * t.Greeter as the application loaded it; its loader serves the class file.
	 */
	private final Class<?> loadedGreeter = new ClassLoader(getClass().getClassLoader()) {
		// These bytes come from the same builder the tests hash, so a patch bound to that checksum
		// matches this class.
		private final byte[] code = RapidPatchChecksumTest.greeter("old");

		Class<?> define() {
			return defineClass("t.Greeter", code, 0, code.length);
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			// Serves only the Greeter class file. The redefinition then carries exactly these
			// bytes, as the first test checks.
			return name.equals("t/Greeter.class") ? new ByteArrayInputStream(code) : null;
		}
	}.define();

	/**
	 * Declared after the lists and loadedGreeter, because field initializers run in textual order
	 * and the Instrumentation proxy reads those fields whenever it is called.
	 */
	private final RapidPatchApplicator applicator = new RapidPatchApplicator(ruleEventService,
			CoarseGrainedPatchService.createAndInstall(instrumentation(), CombinedPatchSensor.NOOP, Collections.emptyList()));

	@Test
	void aLoadedClassIsRedefinedWithThePatchedMethod() throws Exception {
		byte[] original = RapidPatchChecksumTest.greeter("old");
		int checksum = RapidPatchChecksumTest.canonicalText(original).finishAndGetHash();

		// The patch is bound to the checksum of the class as loaded, gzipped, and base64 encoded
		// as the class clause body.
		assertTrue(applicator.applyRules(rules(base64(gzip(RapidPatchChecksumTest.greetPatch(checksum))))));

		// One load and one link event, neither with a reason or message.
		assertEquals(List.of("Load Rule Hotfix", "Link Rule Hotfix"), events);
		assertEquals(1, redefined.size());
		assertEquals(loadedGreeter, redefined.get(0).getDefinitionClass());
		assertArrayEquals(original, redefined.get(0).getDefinitionClassFile());
		// The redefinition keeps the original bytes; the patch is applied by the transformer the
		// service installed, called here as the JVM would during redefinition.
		byte[] patched = transformers.get(0).transform(loadedGreeter.getClassLoader(), "t/Greeter", loadedGreeter, null, original);
		assertEquals("new", RapidPatchChecksumTest.greet(patched));
	}

	@Test
	void aSetIsAppliedOnlyOnce() throws Exception {
		// Checksum 0 need not match the class; this test looks only at how a second application is
		// handled.
		String body = base64(gzip(RapidPatchChecksumTest.greetPatch(0)));
		assertTrue(applicator.applyRules(rules(body)));
		events.clear();

		// The same body again still returns true but adds a skipped link event. A different body
		// returns false with the reason, and the count of redefinitions stays at one.
		assertTrue(applicator.applyRules(rules(body)));
		assertFalse(applicator.applyRules(rules(base64(gzip(RapidPatchChecksumTest.greetPatch(1))))));

		assertEquals(List.of("Link Rule Hotfix (skipped): Rapid Patches can not be re-applied.",
				"Link Rule Hotfix (Rapid Patches can not be re-applied.)"), events);
		assertEquals(1, redefined.size());
	}

	@Test
	void bodiesThatAreNoGzippedClassPatchesAreReported() throws Exception {
		// The first body is not gzip, and the second is gzip of four bytes that are no class
		// patch. Each is reported, yet the rule still loads and links, applyRules returns true,
		// and nothing is redefined.
		assertTrue(applicator.applyRules(rules(base64("not gzip".getBytes(StandardCharsets.UTF_8)), base64(gzip(new byte[] {1, 2, 3, 4})))));

		assertEquals(List.of("Link Rule Hotfix (Rapid patch body of class t/Greeter is not gzip compressed)",
				"Link Rule Hotfix (Rapid patch of class t/Greeter could not be extracted)", "Load Rule Hotfix", "Link Rule Hotfix"), events);
		assertTrue(redefined.isEmpty());
	}

	private Instrumentation instrumentation() {
		return (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Instrumentation.class},
				(proxy, method, args) -> {
					// Only four methods are handled; every other call returns null.
					switch (method.getName()) {
						case "addTransformer":
							transformers.add((ClassFileTransformer) args[0]);
							return null;
						case "getAllLoadedClasses":
							// An unrelated class is listed along with the target.
							return new Class<?>[] {String.class, loadedGreeter};
						case "isModifiableClass":
							return Boolean.TRUE;
						case "redefineClasses":
							redefined.addAll(Arrays.asList((ClassDefinition[]) args[0]));
							return null;
						default:
							return null;
					}
				});
	}

	private static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static byte[] gzip(byte[] bytes) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(bytes);
		}
		return out.toByteArray();
	}

	/**
	 * One rule with a class clause for t/Greeter per body.
	 */
	private static List<RapidPatch> rules(String... bodies) throws Exception {
		// Builds one rule named Hotfix, with a class clause for t/Greeter for each body in the
		// order given.
		StringBuilder rule = new StringBuilder("  rapidpatch(\"Hotfix\"):\n");
		for (String body : bodies) {
			rule.append("    class(\"t/Greeter\", \"").append(body).append("\")\n");
		}
		rule.append("  endrapidpatch\n");
		return ArmrTestPolicy.rules(RapidPatch.class, rule.toString());
	}
}
