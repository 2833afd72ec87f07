package renlera.impl.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;

/**
 * The patch code of a rule, in the language it names.
 */
public final class ArmrCodeImpl extends AbstractArmrObject implements ArmrCode {
    private final ArmrConstant language;
    private final ArmrList imports;
    private final ArmrString sourceCode;

    /**
     * @param language the language of the code, e.g. java
     * @param imports the import strings, or null when there are none
     * @param sourceCode the code as written
     */
    public ArmrCodeImpl(ArmrConstant language, ArmrList imports, ArmrString sourceCode) {
        // imports may be null; Arrays.equals treats two nulls as equal, so codes without imports
        // still compare.
        super(language, imports, sourceCode);
        this.language = language;
        this.imports = imports;
        this.sourceCode = sourceCode;
    }

    @Override
    public ArmrList getImports() {
        return imports;
    }

    @Override
    public ArmrConstant getLanguage() {
        return language;
    }

    @Override
    public ArmrString getSourceCode() {
        return sourceCode;
    }
}
