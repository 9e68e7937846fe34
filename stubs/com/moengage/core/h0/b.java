// Stand-in for the MoEngage SDK's callback interface com.moengage.core.h0.b, registered through MoEHelper.p.
package com.moengage.core.h0;

public interface b {
    void a();
}
