/*
 * Singly linked queue chained through each draft's own next field; linking walks it from getFirst
 * in the order the drafts were added.
 */
package valvirel.core.patch.cg.constpool;

class DraftQueue<T> {
    private ConstantDraft<T> first;
    private ConstantDraft<T> last;

    void add(ConstantDraft<T> element) {
        if (last != null) {
            last.next = element;
            last = element;
        } else {
            first = element;
            last = element;
        }
    }

    ConstantDraft<T> getFirst() {
        return first;
    }
}
