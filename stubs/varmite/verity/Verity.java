// Stand-in for the companion mod's main class: its logger.
package varmite.verity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Verity {
    public static final Logger LOGGER = LoggerFactory.getLogger("verity");
}
