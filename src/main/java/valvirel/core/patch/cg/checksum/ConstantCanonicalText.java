/*
 * Writes a constant-pool entry as comma-separated canonical text to a CanonicalTextConsumer. The
 * static block fills a map once, pairing each constant kind with an appender. append looks up the
 * appender for the constant's kind and hands it the constant's value. Method handles and dynamic
 * entries recurse. A method handle writes a reference-kind label and then its member constant
 * through append. A dynamic entry looks up its bootstrap method in the table and writes the handle
 * and each argument inside nested parentheses.
 */
package valvirel.core.patch.cg.checksum;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.classfile.dynamics.BootstrapMethod;
import valvirel.core.patch.cg.classfile.dynamics.BootstrapMethodTable;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantKind;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.DynamicInfo;
import valvirel.core.patch.cg.constpool.MemberReference;
import valvirel.core.patch.cg.constpool.MethodHandle;
import valvirel.core.patch.cg.constpool.NameAndType;
import valvirel.core.patch.cg.constpool.PoolAccessException;

final class ConstantCanonicalText {


	/**
	 * Each appender gets the constant's unwrapped value; only the method-handle and dynamic
	 * appenders read the pool and bootstrap table.
	 */
	private static abstract class Impl<T> {

		abstract void append(T value, BootstrapMethodTable bootstrapMethodTable, CanonicalTextConsumer consumer, ConstantPool pool);
	}


	/**
	 * Prefixes the value with a fixed label. A class X gives "name,X" and a string constant X
	 * gives "value,X", so the two kinds stay distinct.
	 */
	private static class TypedStringImpl extends Impl<String> {

		private final String type;


		TypedStringImpl(String type) {

			this.type = type;
		}


		@Override
		void append(
			String value,
			BootstrapMethodTable bootstrapMethodTable,
			CanonicalTextConsumer consumer,
			ConstantPool pool)
		{
			consumer.append(type).append(',').append(value);
		}
	}


	/**
	 * Writes label,class,name,type; only the label tells ordinary method references from interface
	 * ones.
	 */
	private static class MethodRefImpl extends Impl<MemberReference> {

		private final String type;


		public MethodRefImpl(String type) {

			this.type = type;
		}


		@Override
		void append(
			MemberReference value,
			BootstrapMethodTable bootstrapMethodTable,
			CanonicalTextConsumer consumer,
			ConstantPool pool)
		{
			consumer
				.append(type).append(',')
				.append(value.getClassName()).append(',')
				.append(value.getMember().getName()).append(',')
				.append(value.getMember().getType());
		}
	}


	/**
	 * Output has the form label,((handle),(arg)...),name,descriptor. The bootstrap method is found
	 * by the index stored in the dynamic entry.
	 */
	private static class DynamicImpl extends Impl<DynamicInfo> {

		private final String type;


		public DynamicImpl(String type) {

			this.type = type;
		}


		@Override
		void append(
			DynamicInfo value,
			BootstrapMethodTable bootstrapMethodTable,
			CanonicalTextConsumer consumer,
			ConstantPool pool)
		{
			consumer.append(type).append(',');

			BootstrapMethod bootstrapMethod = bootstrapMethodTable.getBootstrapMethod(value.getBootstrapMethodIndex());
			appendBootstrapMethod(pool, bootstrapMethodTable, consumer, bootstrapMethod);

			consumer.append(',').append(value.getMember().getName()).append(',').append(value.getMember().getDescriptor());
		}


		/**
		 * Wraps the handle and each argument in their own parentheses inside an outer pair: two
		 * arguments give ((h),(a1),(a2)), none gives ((h)). This keeps argument boundaries clear
		 * even when argument text itself contains commas.
		 */
		private void appendBootstrapMethod(
			ConstantPool pool,
			BootstrapMethodTable bootstrapMethodTable,
			CanonicalTextConsumer consumer,
			BootstrapMethod bootstrapMethod)
		{
			consumer.append('(').append('(');
			appendMethodReference(bootstrapMethod.getMethodHandle(), pool, bootstrapMethodTable, consumer);
			consumer.append(')');

			for(int argIndex : bootstrapMethod.getBootstrapArgumentIndices()) {
				consumer.append(',').append('(');

				Constant<?> argument;
				try {
					argument = pool.get(argIndex);
				} catch(PoolAccessException e) {
					// A bad pool index among the bootstrap arguments is rethrown as
					// IllegalArgumentException naming that index.
					throw new IllegalArgumentException("Invalid bootstrap argument references pool item " + argIndex, e);
				}

				// A dynamic argument is written inline as its own bootstrap method plus name and
				// descriptor. It gets no ValueDynamic or InvokeDynamic label, and this method
				// recurses once per nesting level.
				if(argument.getKind() == Constants.DYNAMIC_INFO || argument.getKind() == Constants.INVOKE_DYNAMIC_INFO) {
					DynamicInfo argInfo = (DynamicInfo)argument.getValue();
					appendBootstrapMethod(pool, bootstrapMethodTable, consumer,
						bootstrapMethodTable.getBootstrapMethod(argInfo.getBootstrapMethodIndex()));
					consumer.append(',').
						append(argInfo.getMember().getName()).append(',').append(argInfo.getMember().getDescriptor());
				} else
					ConstantCanonicalText.append(argument, pool, bootstrapMethodTable, consumer);

				consumer.append(')');
			}

			consumer.append(')');
		}
	}


	/**
	 * Every entry must accept the value type its kind carries, because append passes values
	 * through a raw Impl unchecked. The map is filled only in the static block.
	 */
	private static final Map<ConstantKind<?>,Impl<?>> APPENDERS = new HashMap<>();

	static {
		Impl<String> simpleStringAppender = new Impl<String>() {

			@Override
			void append(
				String value,
				BootstrapMethodTable bootstrapMethodTable,
				CanonicalTextConsumer consumer,
				ConstantPool pool)
			{
				consumer.append(value);
			}
		};
		// UTF-8 entries, method types, modules and packages are all written bare, with no label.
		APPENDERS.put(Constants.UTF8, simpleStringAppender);

		Impl<ByteSequence> byteSequenceAppender = new Impl<ByteSequence>() {

			private static final String HEX_ALPHABET = "0123456789ABCDEF";


			@Override
			void append(
				ByteSequence value,
				BootstrapMethodTable bootstrapMethodTable,
				CanonicalTextConsumer consumer,
				ConstantPool pool)
			{
				// Hex output starts after the first byte of the stored sequence; the bounds given
				// to subSequence decide where it stops.
				value = value.subSequence(1, value.getByteCount() - 1);

				for(int i = 0; i < value.getByteCount(); ++i) {
					int data = value.byteAt(i);
					// Each byte becomes two uppercase hex digits, high nibble first, so 0x3A gives
					// "3A". The 0x0F masks keep indices in 0..15 even if byteAt returns a
					// sign-extended negative, so -1 gives "FF".
					consumer.append(HEX_ALPHABET.charAt(data >> 4 & 0x0F));
					consumer.append(HEX_ALPHABET.charAt(data & 0x0F));
				}
			}
		};

		APPENDERS.put(Constants.INTEGER, byteSequenceAppender);
		APPENDERS.put(Constants.FLOAT, byteSequenceAppender);
		APPENDERS.put(Constants.LONG, byteSequenceAppender);
		APPENDERS.put(Constants.DOUBLE, byteSequenceAppender);

		APPENDERS.put(Constants.CLASS, new TypedStringImpl("name"));
		APPENDERS.put(Constants.STRING, new TypedStringImpl("value"));

		// Unlike method references, field references get no label: just class,name,type.
		APPENDERS.put(Constants.FIELD_REF, new Impl<MemberReference>() {

			@Override
			void append(
				MemberReference value,
				BootstrapMethodTable bootstrapMethodTable,
				CanonicalTextConsumer consumer,
				ConstantPool pool)
			{
				consumer
					.append(value.getClassName()).append(',')
					.append(value.getMember().getName()).append(',')
					.append(value.getMember().getType());
			}
		});
		APPENDERS.put(Constants.METHOD_REF, new MethodRefImpl("MethodRef"));
		APPENDERS.put(Constants.INTERFACE_METHOD_REF, new MethodRefImpl("InterfaceMethodRef"));

		APPENDERS.put(Constants.NAME_AND_TYPE, new Impl<NameAndType>() {

			@Override
			void append(
				NameAndType value,
				BootstrapMethodTable bootstrapMethodTable,
				CanonicalTextConsumer consumer,
				ConstantPool pool)
			{
				consumer.append(value.getName()).append(',').append(value.getType());
			}
		});
		// Written as the reference-kind label, a comma, then the referenced member constant in
		// full.
		APPENDERS.put(Constants.METHOD_HANDLE, new Impl<MethodHandle>() {

			@Override
			void append(
				MethodHandle value,
				BootstrapMethodTable bootstrapMethodTable,
				CanonicalTextConsumer consumer,
				ConstantPool pool)
			{
				appendMethodReference(value, pool, bootstrapMethodTable, consumer);
			}
		});

		APPENDERS.put(Constants.METHOD_TYPE, simpleStringAppender);

		APPENDERS.put(Constants.DYNAMIC_INFO, new DynamicImpl("ValueDynamic"));
		APPENDERS.put(Constants.INVOKE_DYNAMIC_INFO, new DynamicImpl("InvokeDynamic"));

		APPENDERS.put(Constants.MODULE, simpleStringAppender);
		APPENDERS.put(Constants.PACKAGE, simpleStringAppender);
	}


	/**
	 * A kind with no registered appender raises IllegalStateException instead of writing nothing.
	 * Every kind that can reach this method therefore needs an entry in the static block.
	 */
	static void append(
		Constant<?> constant,
		ConstantPool pool,
		BootstrapMethodTable bootstrapMethods,
		CanonicalTextConsumer consumer)
	{
		Impl impl = APPENDERS.get(constant.getKind());
		if(impl == null)
			throw new IllegalStateException("Unknown constant kind " + constant.getKind());

		impl.append(constant.getValue(), bootstrapMethods, consumer, pool);
	}


	/**
	 * Example: reference kind 5 pointing at a method reference writes
	 * "InvokeVirtual,MethodRef,<class>,<name>,<type>". Kinds 6 and 7 may target either a class or
	 * an interface method, so their label records which one. Any kind outside 1..9 throws
	 * IllegalArgumentException.
	 */
	private static void appendMethodReference(
		MethodHandle value,
		ConstantPool pool,
		BootstrapMethodTable bootstrapMethods,
		CanonicalTextConsumer consumer)
	{
		// Method handle reference kinds as numbered in the class file format
		switch(value.getRefType()) {
			case 1:
				consumer.append("GetField");
				break;

			case 2:
				consumer.append("GetStatic");
				break;

			case 3:
				consumer.append("PutField");
				break;

			case 4:
				consumer.append("PutStatic");
				break;

			case 5:
				consumer.append("InvokeVirtual");
				break;

			case 6:
				consumer.append(value.getMemberRef().getKind() == Constants.INTERFACE_METHOD_REF
					? "InvokeStaticInterfaceMethodRef"
					: "InvokeStaticMethodRef");
				break;

			case 7:
				consumer.append(value.getMemberRef().getKind() == Constants.INTERFACE_METHOD_REF
					? "InvokeSpecialInterfaceMethodRef"
					: "InvokeSpecialMethodRef");
				break;

			case 8:
				consumer.append("NewInvokeSpecial");
				break;

			case 9:
				consumer.append("InvokeInterface");
				break;

			default:
				throw new IllegalArgumentException("Invalid method reference type " + value.getRefType());
		}
		consumer.append(',');

		// Goes back through append, so the member constant's own appender supplies its label and
		// fields.
		append(value.getMemberRef(), pool, bootstrapMethods, consumer);
	}
}
