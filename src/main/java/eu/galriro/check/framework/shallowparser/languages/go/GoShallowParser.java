package eu.galriro.check.framework.shallowparser.languages.go;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

public class GoShallowParser extends ShallowParserBase<EGenericParserStates> {

    public GoShallowParser() {
        super(EGenericParserStates.class, EGenericParserStates.TOP_LEVEL);
        // Meta rules are registered before statement rules; labels (IDENTIFIER COLON) and simple
        // statements can both start on an IDENTIFIER.
        createMetaRules();
        createStatementRules();
    }


    /**
     * Creates the rules for package, import and label meta entities.
     */
    private void createMetaRules() {
        createPackageRule();
        createImportRule();
        createLabelRule();
    }


    /**
     * Syntax: go package qualifiedIdentifier
     * qualifiedIdentifier refers to the packages name.
     */
    private void createPackageRule() {
        // The name covers the tokens after the keyword, e.g. `package main` is named `main`.
        this.inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.PACKAGE)
                .markStart()
                .sequence(ETokenType.IDENTIFIER)
                .createNode(EShallowEntityType.META, "package", INameResolver.ofRange(0, -1))
                .endNode();
    }

    private void createImportRule() {
        // Single import, named by its string literal, e.g. `import "fmt"`.
        this.inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.IMPORT)
                .markStart()
                .sequence(ETokenType.STRING_LITERAL)
                .createNode(EShallowEntityType.META, "import", INameResolver.ofRange(0, -1))
                .endNode();

        // Grouped import `import ( ... )`: the whole parenthesised block becomes one unnamed node.
        this.inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.IMPORT)
                .markStart().skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
                .createNode(EShallowEntityType.META, "import")
                .endNode();
    }

    /**
     * Allowed in GO: label names must be declared and used.
     */
    private void createLabelRule() {
        // Only inside methods; the name is the identifier two tokens back, i.e. the one before the
        // colon.
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.IDENTIFIER, ETokenType.COLON)
                .createNode(EShallowEntityType.META, "label", INameResolver.ofIndex(-2))
                .endNode();
    }

    /*
    GO offers different types of  Statements:
        Declarations and scope
            Constant
            type
            variable

        Simple Statements
            Assignment e.g. (x)_=(<-ch)
            Send Statement e.g. ch<-3
            receive Statement e.g. a,b=<- ch, _=<-ch
            IncDecStatement e.g. GRB += 1
            Empty Statement e.g.  "/n" is an empty statement


        Functions and methods

        Control Structures (if, for, select, switch)
    */
    private void createStatementRules() {
        createDeclarationRules();
        createIfStatementRules();
        createSwitchStatementRules();
        createSelectStatementRules();
        createForStatementRules();
        createSimpleStatementRules();
    }

    /*
    Possible declarations:
        constants
        types
        variables
        functions (@see createFunctionDeclarationRules())
        methods (@see createFunctionDeclarationRules())
     */
    private void createDeclarationRules() {
        createConstantDeclarationRules();
        createTypeDeclarationRules();
        createVariableDeclarationRules();
        createFunctionDeclarationRules();
        createMethodDeclarationRules();
    }

    private void createConstantDeclarationRules() {
        // sequenceBefore does not consume CONST, so the keyword is part of the node and the
        // end-of-statement scan starts at it.
        RecognizerBase<EGenericParserStates> constBase = inState(EGenericParserStates.IN_METHOD,
                EGenericParserStates.TOP_LEVEL)
                .sequenceBefore(ETokenType.CONST)
                .createNode(EShallowEntityType.ATTRIBUTE, "constant");
        skipToEndOfStatement(constBase, true);
    }

    private void createTypeDeclarationRules() {
        RecognizerBase<EGenericParserStates> typeBase =
                inState(EGenericParserStates.IN_METHOD, EGenericParserStates.TOP_LEVEL)
                        .sequenceBefore(ETokenType.TYPE)
                        .createNode(EShallowEntityType.TYPE, "declaration");
        skipToEndOfStatement(typeBase, true);
    }

    private void createVariableDeclarationRules() {
        // For `var count int` the second matched token gives the name `count`.
        RecognizerBase<EGenericParserStates> typeBase =
                inState(EGenericParserStates.IN_METHOD, EGenericParserStates.TOP_LEVEL)
                        .sequenceBefore(ETokenType.VAR)
                        .createNode(EShallowEntityType.ATTRIBUTE, "variable", INameResolver.secondMatchedTokenText());
        skipToEndOfStatement(typeBase, true);
    }

    /**
     * Rules for Types of functions:
     * Function literal declaration are made up of:
     * FUNC + IDENTIFIER + EXPRESSION_OR_TYPE(parameters) + OPTIONAL(IDENTIFIER(return type))
     *<p>
     * You can have . The optional Return type:
     * e.g.
     *              func fun(param int)
     * or
     *              func fun(param int) void
     */
    private void createFunctionDeclarationRules() {
        RecognizerBase<EGenericParserStates> functionPrefix =
                this.inState(EGenericParserStates.TOP_LEVEL)
                        .sequence(ETokenType.FUNC);
        createGeneralFunctionRules(functionPrefix, "function");
    }

    /**
     * Rules for Types of methods:
     * Method declaration are made up of:
     * FUNC + RECEIVER(METHOD) + IDENTIFIER + EXPRESSION_OR_TYPE(parameters) + OPTIONAL(IDENTIFIER(return type))
     *<p>
     * Receiver consists of LPAREN + IDENTIFIER + POINTER?(written like this since it is optional) + IDENTIFIER + RPAREN
     * e.g. (fa *dd)
     * You can have The optional Return type:
     * e.g.
     *              func (R *Dre)fun(param int)
     * or
     *              func (R *Dre)fun(param int) void
     */
    private void createMethodDeclarationRules() {
        // Skips the receiver, e.g. `(r *Reader)`, with nesting so parentheses inside it are
        // balanced; the rest is shared with plain functions.
        RecognizerBase<EGenericParserStates> methodPrefix =
                this.inState(EGenericParserStates.TOP_LEVEL)
                        .sequence(ETokenType.FUNC).sequence(ETokenType.LPAREN)
                        .skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN);
        createGeneralFunctionRules(methodPrefix, "method");
    }

    /**
     * Three alternatives share the prefix up to the closing parenthesis of the parameters: a body
     * in braces, no body with at most one identifier as result type, or no body with a
     * parenthesised result list.
     */
    private static void createGeneralFunctionRules(RecognizerBase<EGenericParserStates> recognizer, String name) {
        recognizer = recognizer.markStart()
                .sequence(ETokenType.IDENTIFIER)
                .sequence(ETokenType.LPAREN)
                .skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN);
        // skipAfter passes over any result type, e.g. `(int, error)`, up to the brace that opens
        // the body; the braces of an interface or struct type in it, e.g. `map[string]interface{}`,
        // are skipped as a whole.
        RecognizerBase<EGenericParserStates> interfaceOrStructType = new RecognizerBase<>();
        interfaceOrStructType.sequence(ITokenMatcher.anyOfType(ETokenType.INTERFACE, ETokenType.STRUCT))
                .skipNested(ETokenType.LBRACE, ETokenType.RBRACE);
        recognizer.skipAfterWithNesting(ETokenType.LBRACE, ETokenType.LPAREN, ETokenType.RPAREN, interfaceOrStructType)
                .createNode(EShallowEntityType.METHOD, name, INameResolver.firstMatchedTokenText())
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();
        recognizer.createNode(EShallowEntityType.METHOD, name, INameResolver.firstMatchedTokenText())
                .optional(ETokenType.IDENTIFIER)
                .endNode();
        recognizer.sequence(ETokenType.LPAREN)
                .skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
                .createNode(EShallowEntityType.METHOD, name, INameResolver.firstMatchedTokenText())
                .endNode();
    }

    /*
    GO offers one syntax to use for statements.:
    if Statement:
        [ init ";" ] expression [ element ";" ] Block

    Notice:
        init and element are optional
        else like statements require a else block
        else block:
            "else" Block
            "else" if Statement
    */

    private void createIfStatementRules() {
        // Paren nesting keeps a brace inside parentheses in the condition from being taken as the
        // body; the name is the condition, e.g. `if x > 0 {` is named `x > 0`.
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.IF)
                .markStart()
                .skipBeforeWithNesting(ETokenType.LBRACE, ETokenType.LPAREN, ETokenType.RPAREN)
                .createNode(EShallowEntityType.STATEMENT, "if", INameResolver.ofRange(0, -1))
                .sequence(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();

        // Form with an init statement: the name starts after the semicolon and must begin with an
        // identifier.
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.IF)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .skipAfter(ETokenType.SEMICOLON)
                .markStart()
                .sequence(ETokenType.IDENTIFIER)
                .skipBefore(ETokenType.LBRACE)
                .createNode(EShallowEntityType.STATEMENT, "if", INameResolver.ofRange(0, -1))
                .sequence(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();

        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.ELSE, ETokenType.IF)
                .markStart()
                .skipBefore(ETokenType.LBRACE)
                .createNode(EShallowEntityType.STATEMENT, "else if", INameResolver.ofRange(0, -1))
                .sequence(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();
        // Else-if with an init statement; this node is typed "if", not "else if".
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.ELSE, ETokenType.IF)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .skipAfter(ETokenType.SEMICOLON)
                .markStart()
                .sequence(ETokenType.IDENTIFIER)
                .skipBefore(ETokenType.LBRACE)
                .createNode(EShallowEntityType.STATEMENT, "if", INameResolver.ofRange(0, -1))
                .sequence(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();

        // Plain else has no name; it must be followed directly by a brace.
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.ELSE)
                .createNode(EShallowEntityType.STATEMENT, "else")
                .sequence(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();
    }

    /*
    Expr Switch Statement:
        "switch" [ SimpleStatement ";" ] [ Expression ] "{" {CaseTokens} "}" .
        e.g.:
            switch tag{
                default: s3()
                case 0, 1, 2, 3: s1()
                case 4, 5, 6, 7: s2()
            }
    Type Switch Statement:
        "switch" [ SimpleStatement ";" ] ([ id . ] "(type)") "{" {CaseTokens} "}" .
        e.g.:
            switch (t :=  v.(type)){
                default: s3()
                case int: s1()
                case string: s2()
            }
    */
    private void createSwitchStatementRules() {
        // The whole header up to the first brace is skipped; case and default clauses are parsed
        // as children in the IN_METHOD state.
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.SWITCH)
                .createNode(EShallowEntityType.STATEMENT, "switch")
                .skipAfter(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();

        // The case node ends at its colon, so the statements under a case become siblings, not
        // children of it.
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.CASE)
                .markStart()
                .skipBefore(ETokenType.COLON)
                .createNode(EShallowEntityType.STATEMENT, "case")
                .sequence(ETokenType.COLON)
                .endNode();

        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.DEFAULT)
                .markStart()
                .sequence(ETokenType.COLON)
                .createNode(EShallowEntityType.STATEMENT, "default")
                .endNode();
    }

    /*
    Select statement

        "select" "{" { CommClause } "}" .

    CommClause = CommCase ":" StatementList
    CommCase   = "case" ( SendStmt | RecvStmt ) | "default".

    Notice the commCase can be a send stmt or a recv stmt.
     */
    private void createSelectStatementRules() {
        this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.SELECT)
                .markStart()
                .skipBefore(ETokenType.LBRACE)
                .createNode(EShallowEntityType.STATEMENT, "select")
                .sequence(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();
    }



    /*
    GO allows the following three Fore statement forms:

    For statements with a single condition:
        "for BODY"
        "for condition BODY"

    A special form of "for" statement, the "range" clause:
        for Expression ["," Expression] (= | :=) range Expression BODY .

    For statements with "for clause:
        "for" [ Condition | ForClause | RangeClause ] Block .
        ForClause = [ InitStmt ] ";" [ Condition ] ";" [ PostStmt ] .
        InitStmt = SimpleStmt .
        PostStmt = SimpleStmt .

     */
    private void createForStatementRules() {
        // The name is the header between `for` and the body brace, e.g. `for i := 0; i < n; i++ {`
        // is named `i := 0; i < n; i++`. Because the brace search is optional, a bare `for {`
        // still matches.
        RecognizerBase<EGenericParserStates> startSequence =
                this.inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.FOR).markStart();
        createForStatementNode(skipToForBrace(startSequence));
    }

    private void createSimpleStatementRules() {
        // MULT covers statements that start with a dereference, e.g. `*p = 1`, and LT those that start
        // with a receive, e.g. `<-done`, whose operator is scanned as LT and MINUS.
        ITokenMatcher statementStartTokens = ITokenMatcher.anyOfType(
                ETokenType.IDENTIFIER, ETokenType.MULT, ETokenType.LT, ETokenType.GO, ETokenType.GOTO,
                ETokenType.FALLTHROUGH, ETokenType.DEFER,
                ETokenType.RETURN, ETokenType.BREAK, ETokenType.CONTINUE);


        RecognizerBase<EGenericParserStates> simpleStatementBase =
                inState(EGenericParserStates.IN_METHOD, EGenericParserStates.TOP_LEVEL)
                        .sequenceBefore(statementStartTokens)
                        .createNode(EShallowEntityType.STATEMENT, "simple statement",
                                INameResolver.firstMatchedTokenText());

        // Forced so the token before the statement, which belongs to the previous statement, does
        // not decide whether the next token continues it.
        skipToEndOfStatement(simpleStatementBase, true);

        // statements starting with an expression wrapped in parentheses
        RecognizerBase<EGenericParserStates> inParenthesis =
                inState(EGenericParserStates.IN_METHOD, EGenericParserStates.TOP_LEVEL)
                        .sequenceBefore(ETokenType.LPAREN)
                        .skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
                        .createNode(EShallowEntityType.STATEMENT, "simple statement",
                                INameResolver.ofRange(0, -1));
        // Not forced: scanning starts after the closing parenthesis, and that parenthesis is the
        // token to use when deciding whether the next token continues the statement.
        skipToEndOfStatement(inParenthesis);
    }

    private static void skipToEndOfStatement(RecognizerBase<EGenericParserStates> recognizer) {
        skipToEndOfStatement(recognizer, false);
    }

    private static void skipToEndOfStatement(RecognizerBase<EGenericParserStates> recognizer,
                                             boolean forceMatch) {
        GoSkipToEndOfStatementRecognizer skipToEndRecognizer = new GoSkipToEndOfStatementRecognizer();
        skipToEndRecognizer.setForceMatch(forceMatch);
        recognizer
                .subRecognizer(skipToEndRecognizer, 0, 1)
                .endNode();
    }

    /**
     * The name spans the tokens from after `for` up to the body brace.
     */
    private static void createForStatementNode(RecognizerBase<EGenericParserStates> recognizer) {
        recognizer
                .createNode(EShallowEntityType.STATEMENT, "for", INameResolver.ofRange(0, -1))
                .sequence(ETokenType.LBRACE)
                .parseUntil(EGenericParserStates.IN_METHOD)
                .sequence(ETokenType.RBRACE)
                .endNode();
    }

    /**
     * Skip ahead to next opening_brace, but only if the name before the opening_brace do not match the basicTypes (interface, int, etc.)
     * of a composite-literal. Therefore the next opening_brace is the body of a GO-for-loop.
     */
    private static RecognizerBase<EGenericParserStates> skipToForBrace(RecognizerBase<EGenericParserStates> base) {
        // A fresh recognizer for each call; it only reads the token list and keeps no per-parse
        // state.
        GoForStatementRecognizer recognizer = new GoForStatementRecognizer();
        return base.optionalSubRecognizer(recognizer);
    }
}
