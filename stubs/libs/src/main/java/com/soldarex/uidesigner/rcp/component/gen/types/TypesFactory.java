/*
 * Stand-in for the maker's generated com.soldarex.uidesigner.rcp.component.gen.types.TypesFactory,
 * written from its callers in com.soldarex.vdf.propertysheet.
 */
package com.soldarex.uidesigner.rcp.component.gen.types;

public interface TypesFactory {

	TypesFactory eINSTANCE = new TypesFactory() {
		@Override
		public EnumerationType createEnumerationType() {
			return new EnumerationType();
		}

		@Override
		public Enumerator createEnumerator() {
			return new Enumerator();
		}
	};

	EnumerationType createEnumerationType();

	Enumerator createEnumerator();
}
