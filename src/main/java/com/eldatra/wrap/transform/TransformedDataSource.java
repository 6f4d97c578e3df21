/*
 * A request outcome that can also supply its underlying Idt.
 */
package com.eldatra.wrap.transform;

import com.eldatra.wrap.document.request.RequestOutcome;
import com.eldatra.wrap.extract.Idt;

public interface TransformedDataSource extends RequestOutcome {
	public Idt getIdt();
}
