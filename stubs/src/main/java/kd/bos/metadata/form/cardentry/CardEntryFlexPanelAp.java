// Stand-in for the kd.bos platform: design of a flex panel inside a card entry row.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.container.FlexPanelAp;

public class CardEntryFlexPanelAp extends FlexPanelAp {
}
