@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package io.dalbero.tusk.heartbeat;

import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
