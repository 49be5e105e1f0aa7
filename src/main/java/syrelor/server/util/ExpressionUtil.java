/*
 * Parses and evaluates small infix expressions over numbers, strings, booleans and named
 * variables. The Scanner turns the text into Tokens, each holding either a shared operator
 * singleton or a Constant or Variable leaf. The Parser walks those tokens by recursive descent,
 * building a tree of Value nodes whose levels run from the choice operator down through boolean,
 * comparison, additive and multiplicative operators to prefixed factors. Evaluation calls
 * value(variableMap) on the root; each node evaluates its children with the same map and combines
 * their results. Parsing and evaluation share no state, so a parsed tree can be evaluated again
 * with different maps.
 */
package syrelor.server.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressionUtil
{
	/**
	 * Returns the raw token sequence without parsing it; whitespace has already been dropped by
	 * the scanner.
	 */
	public static Token[] scanTokens(String sExpression) throws ParseException
	{
		return Scanner.tokenize( sExpression );
	}

	public static Value parseExpression(String sExpression) throws ParseException
	{
		return Parser.parseExpression( sExpression );
	}

	/**
	 * The expression is scanned and parsed again on every call; nothing is cached between calls.
	 */
	public static Object evaluateExpression(String sExpression,Map<String, Object> variableMap) throws ParseException
	{
		return parseExpression( sExpression ).value( variableMap );
	}

	public static Object evaluateExpression(String sExpression) throws ParseException
	{
		// Passes null as the map; among the node types only Variable reads the map.
		return parseExpression( sExpression ).value( null );
	}

	/**
	 * The token field holds either one of the static operator or separator instances, compared by
	 * identity, or a Constant or Variable leaf; sToken is its text form.
	 */
	static class Token
	{
		Object token;
		String sToken;

		public Token(Object token,String sToken)
		{
			this.token  = token;
			this.sToken = sToken;
		}
	};

	static class TokenList
	{
		/**
		 * iToken is the read cursor shared by every parse method, which all advance it in place.
		 */
		public Token tokens[];
		public int   iToken;

		public boolean checkToken(Object token)
		{
			if ( tokens[ iToken ] == token )
			{
				return true;
			}
			return false;
		}

		/**
		 * Returns null once the cursor passes the end, which makes every instanceof test in the
		 * parser false, so each operator loop stops at end of input.
		 */
		public Object lookToken()
		{
			if ( iToken < tokens.length )
			{
				return tokens[ iToken ].token;
			}
			return null;
		}

		/**
		 * Consumes the current token with no bounds check, so callers peek with lookToken first
		 * wherever input may have run out.
		 */
		public Token nextToken()
		{
			return tokens[ iToken++ ];
		}
	};

	/**
	 * Character cursor over the source text; callers test isFinished before lookNextChar, since
	 * peeking at the end throws from charAt.
	 */
	static class ScannerData
	{
		String sExpression;
		int    iCharacter;

		public char nextChar()
		{
			return sExpression.charAt( iCharacter++ );
		}

		public char lookNextChar()
		{
			return sExpression.charAt( iCharacter );
		}

		public boolean isFinished()
		{
			if ( sExpression.length() <= iCharacter )
			{
				return true;
			}
			return false;
		}
	};

	static class Scanner
	{
		public static Token[] tokenize(String sExpression) throws ParseException
		{
			ScannerData data = new ScannerData();
			data.sExpression = sExpression;
			data.iCharacter  = 0;

			List<Token> tokens = new ArrayList<Token>();
			// Each scanToken call consumes at least one character, so this loop always ends;
			// whitespace yields null and is skipped.
			while ( !data.isFinished() )
			{
				Token token = scanToken( data );
				if ( token != null )
				{
					tokens.add( token );
				}
			}

			return tokens.toArray( new Token[ tokens.size() ] );
		}

		public static Token scanToken(ScannerData data) throws ParseException
		{
			char cChar = data.nextChar();

			if ( cChar == '(' )
			{
				return new Token(ExpressionSeparator.LEFTPAREN,"(");
			}
			if ( cChar == ')' )
			{
				return new Token(ExpressionSeparator.RIGHTPAREN,")");
			}
			if ( cChar == '+' )
			{
				return new Token(AddingOperator.ADD,"+");
			}
			if ( cChar == '-' )
			{
				return new Token(AddingOperator.SUBTRACT,"-");
			}
			if ( cChar == '*' )
			{
				return new Token(MultiplyingOperator.MULTIPLY,"*");
			}
			if ( cChar == '/' )
			{
				return new Token(MultiplyingOperator.DIVIDE,"/");
			}
			// Two-character operators are chosen by peeking at the next character, so "a>=1" scans
			// as a, >=, 1 and "a>1" as a, >, 1.
			if ( cChar == '>' )
			{
				if ( !data.isFinished() && data.lookNextChar() == '=' )
				{
					data.nextChar();
					return new Token(ComparisonOperator.GREATEROREQUAL,">=");
				}
				return new Token(ComparisonOperator.GREATERTHAN,">");
			}
			if ( cChar == '<' )
			{
				if ( !data.isFinished() && data.lookNextChar() == '=' )
				{
					data.nextChar();
					return new Token(ComparisonOperator.LESSOREQUAL,"<=");
				}
				return new Token(ComparisonOperator.LESSTHAN,"<");
			}
			// A lone '=' is not an operator; the next character must also be '=', and the
			// exception offset then points at that second character.
			if ( cChar == '=' )
			{
				cChar = data.nextChar();
				if ( cChar == '=' )
				{
					return new Token(ComparisonOperator.EQUAL,"==");
				}
				throw new ParseException( data.sExpression,data.iCharacter - 1 );
			}
			// "!=" is taken greedily, so '!' only becomes the NOT prefix when no '=' follows it.
			if ( cChar == '!' )
			{
				if ( !data.isFinished() && data.lookNextChar() == '=' )
				{
					data.nextChar();
					return new Token(ComparisonOperator.NOTEQUAL,"!=");
				}
				return new Token(BooleanOperator.NOT,"!");
			}
			if ( cChar == '&' )
			{
				cChar = data.nextChar();
				if ( cChar == '&' )
				{
					return new Token(BooleanOperator.AND,"&&");
				}
				throw new ParseException( data.sExpression,data.iCharacter - 1 );
			}
			if ( cChar == '|' )
			{
				cChar = data.nextChar();
				if ( cChar == '|' )
				{
					return new Token(BooleanOperator.OR,"||");
				}
				throw new ParseException( data.sExpression,data.iCharacter - 1 );
			}
			if ( cChar == '?' )
			{
				return new Token(ChoiceOperator.CHOICE,"?");
			}
			if ( cChar == ':' )
			{
				return new Token(ChoiceSeparator.SEPARATOR,":");
			}
			if ( cChar == ',' )
			{
				return new Token(CaseSeparator.SEPARATOR,",");
			}
			// Either quote character opens a literal and only the same one closes it, so 'say
			// "hi"' keeps its inner double quotes.
			if ( cChar == '"' || cChar == '\'' )
			{
				char terminator = cChar;
				String sString = "";
				while ( !data.isFinished() && data.lookNextChar() != terminator )
				{
					cChar = data.nextChar();
					// Escapes \n, \r, \t and \\ map to control characters; any other escaped
					// character is kept literally, so \" inside a double-quoted string adds a
					// quote without ending it.
					if ( cChar == '\\' )
					{
						if ( !data.isFinished() )
						{
							cChar = data.nextChar();
							switch (cChar)
							{
								case 'n':
									sString += '\n';
									break;
								case 'r':
									sString += '\r';
									break;
								case 't':
									sString += '\t';
									break;
								case '\\':
									sString += '\\';
									break;
								default:
									sString += cChar;
									break;
							}
						}
					}
					else
					{
						sString += cChar;
					}
				}
				// Reaching the end before the closing quote, including after a trailing backslash,
				// raises ParseException at the last offset.
				if ( !data.isFinished() && data.lookNextChar() == terminator )
				{
					data.nextChar();

					Constant constant = new Constant();
					constant.value = sString;
					// The text form is always rebuilt with double quotes, whichever quote opened
					// the literal.
					return new Token(constant,"\"" + sString + "\"");
				}
				throw new ParseException( data.sExpression,data.iCharacter - 1 );
			}
			// Numbers are digits, at most one '.', then digits; "12.5" gives 12.5, ".5" gives 0.5
			// and "3." gives 3.0. A second '.' starts a new number, so "1.2.3" scans as 1.2 then
			// 0.3.
			if ( "0123456789.".indexOf( cChar ) > -1 )
			{
				String sNumber = "";
				sNumber += cChar;

				if ( cChar != '.' )
				{
					while ( !data.isFinished()
					     && "0123456789".indexOf( data.lookNextChar() ) > -1 )
					{
						cChar    = data.nextChar();
						sNumber += cChar;
					}
					if ( !data.isFinished()
					     && data.lookNextChar() == '.' )
					{
						cChar = data.nextChar();
						sNumber += cChar;
					}
					while ( !data.isFinished()
					     && "0123456789".indexOf( data.lookNextChar() ) > -1 )
					{
						cChar    = data.nextChar();
						sNumber += cChar;
					}
				}
				else
				{
					while ( !data.isFinished()
					     && "0123456789".indexOf( data.lookNextChar() ) > -1 )
					{
						cChar = data.nextChar();
						sNumber += cChar;
					}
				}

				Constant constant = new Constant();
				// Every numeric literal becomes a Double; a lone "." reaches the Double
				// constructor, which rejects it with NumberFormatException.
				constant.value = new Double( sNumber );
				return new Token(constant,sNumber);
			}
			// Identifiers hold only letters and underscores, so "x1" scans as variable x followed
			// by the number 1.
			if ( "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf( cChar ) > -1 )
			{
				String sString = "";
				sString += cChar;

				while ( !data.isFinished()
				     && "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_".indexOf( data.lookNextChar() ) > -1 )
				{
					cChar    = data.nextChar();
					sString += cChar;
				}
				// true and false match in any letter case; the Boolean constructor yields true
				// only for text equal to "true" ignoring case.
				if ( sString.equalsIgnoreCase( "true" ) || sString.equalsIgnoreCase( "false" ) )
				{
					Constant constant = new Constant();
					constant.value = new Boolean( sString );
					return new Token(constant,sString);
				}

				Variable variable = new Variable();
				variable.sVariable = sString;
				return new Token(variable,sString);
			}
			if ( cChar == ' ' || cChar == '\r' || cChar == '\n' || cChar == '\t' )
			{
				return null;
			}
			// Any other character raises ParseException at that character's offset.
			throw new ParseException( data.sExpression,data.iCharacter - 1 );
		}
	};

	static class Parser
	{
		/**
		 * Precedence from loosest to tightest is choice, then && and || at one shared level,
		 * comparison, + and -, * and /, then a prefixed factor.
		 */
		public static Value parseExpression(String sExpression) throws ParseException
		{
			Token[] tokens = Scanner.tokenize( sExpression );

			TokenList tokenList = new TokenList();
			tokenList.tokens = tokens;
			tokenList.iToken = 0;

			return parseExpression( tokenList );
		}

		/**
		 * Also used for parenthesised subexpressions and choice cases, so each of those may hold a
		 * full expression including its own choice.
		 */
		private static Value parseExpression(TokenList tokenList)
		{
			Expression expression = new Expression();
			expression.choice = parseChoice( tokenList );
			return expression;
		}

		private static Value parseChoice(TokenList tokenList)
		{
			Choice choice = new Choice();
			choice.operand = parseLocalBoolean( tokenList,null );
			// Without '?' the Choice keeps a null operator and at evaluation simply passes the
			// operand's value through.
			if ( tokenList.lookToken() instanceof ChoiceOperator )
			{
				choice.operator = ( ChoiceOperator ) tokenList.nextToken().token;
				choice.cases    = parseChoiceCases( tokenList );
			}
			return choice;
		}

		// Cases are separated by ':'; a case written as "condition , value" carries a condition to match against
		private static List<ChoiceCase> parseChoiceCases(TokenList tokenList)
		{
			// Example: "n ? 1, 'one' : 2, 'two' : 'other'" yields cases (1 → 'one'), (2 → 'two')
			// and (no condition → 'other'), in source order.
			List<ChoiceCase> cases = new ArrayList<ChoiceCase>();
			ChoiceCase choiceCase = new ChoiceCase();
			cases.add( choiceCase );
			choiceCase.value = parseExpression( tokenList );
			if ( tokenList.lookToken() instanceof CaseSeparator )
			{
				choiceCase.separator = ( CaseSeparator ) tokenList.nextToken().token;
				// The expression parsed first becomes the condition, and the part after ',' is
				// parsed as the case's value.
				choiceCase.condition = choiceCase.value;
				choiceCase.value = parseExpression( tokenList );
			}
			if ( tokenList.lookToken() instanceof ChoiceSeparator )
			{
				tokenList.nextToken();
				// Recursion appends later cases after this one, keeping source order, which
				// evaluation relies on since the first match wins.
				cases.addAll( parseChoiceCases( tokenList ) );
			}
			return cases;
		}

		/**
		 * previousBoolean accumulates the tree built so far; each further operator wraps it as
		 * operand1, giving left association, so "a && b || c" becomes ((a && b) || c).
		 */
		private static Value parseLocalBoolean(TokenList tokenList,LocalBoolean previousBoolean)
		{
			Value comparison = parseComparison( tokenList,null );

			if ( previousBoolean != null )
			{
				previousBoolean.operand2 = comparison;
				if ( tokenList.lookToken() instanceof BooleanOperator )
				{
					LocalBoolean localBoolean = new LocalBoolean();
					localBoolean.operand1 = previousBoolean;
					localBoolean.operator = ( BooleanOperator ) tokenList.nextToken().token;
					return parseLocalBoolean( tokenList,localBoolean );
				}
				return previousBoolean;
			}

			if ( tokenList.lookToken() instanceof BooleanOperator )
			{
				LocalBoolean localBoolean = new LocalBoolean();
				localBoolean.operand1 = comparison;
				localBoolean.operator = ( BooleanOperator ) tokenList.nextToken().token;
				return parseLocalBoolean( tokenList,localBoolean );
			}
			return comparison;
		}

		/**
		 * The same left-associative accumulation as parseLocalBoolean, so "1 < 2 == true" becomes
		 * ((1 < 2) == true).
		 */
		private static Value parseComparison(TokenList tokenList,Comparison previousComparison)
		{
			Value addition = parseAddition( tokenList,null );

			if ( previousComparison != null )
			{
				previousComparison.operand2 = addition;
				if ( tokenList.lookToken() instanceof ComparisonOperator )
				{
					Comparison comparison = new Comparison();
					comparison.operand1 = previousComparison;
					comparison.operator = ( ComparisonOperator ) tokenList.nextToken().token;
					return parseComparison( tokenList,comparison );
				}
				return previousComparison;
			}

			if ( tokenList.lookToken() instanceof ComparisonOperator )
			{
				Comparison comparison = new Comparison();
				comparison.operand1 = addition;
				comparison.operator = ( ComparisonOperator ) tokenList.nextToken().token;
				return parseComparison( tokenList,comparison );
			}

			return addition;
		}

		/**
		 * Left association makes "8 - 3 - 2" parse as ((8 - 3) - 2), which evaluates to 3.0.
		 */
		private static Value parseAddition(TokenList tokenList,Addition previousAddition)
		{
			Value term = parseTerm( tokenList,null );

			if ( previousAddition != null )
			{
				previousAddition.operand2 = term;
				if ( tokenList.lookToken() instanceof AddingOperator )
				{
					Addition addition = new Addition();
					addition.operand1 = previousAddition;
					addition.operator = ( AddingOperator ) tokenList.nextToken().token;
					return parseAddition( tokenList,addition );
				}
				return previousAddition;
			}

			if ( tokenList.lookToken() instanceof AddingOperator )
			{
				Addition addition = new Addition();
				addition.operand1 = term;
				addition.operator = ( AddingOperator ) tokenList.nextToken().token;
				return parseAddition( tokenList,addition );
			}

			return term;
		}

		/**
		 * Left association makes "8 / 4 / 2" parse as ((8 / 4) / 2), which evaluates to 1.0.
		 */
		private static Value parseTerm(TokenList tokenList,Term previousTerm)
		{
			Value factor = parseFactor( tokenList );

			if ( previousTerm != null )
			{
				previousTerm.operand2 = factor;
				if ( tokenList.lookToken() instanceof MultiplyingOperator )
				{
					Term term = new Term();
					term.operand1 = previousTerm;
					term.operator = ( MultiplyingOperator ) tokenList.nextToken().token;
					return parseTerm( tokenList,term );
				}
				return previousTerm;
			}

			if ( tokenList.lookToken() instanceof MultiplyingOperator )
			{
				Term term = new Term();
				term.operand1 = factor;
				term.operator = ( MultiplyingOperator ) tokenList.nextToken().token;
				return parseTerm( tokenList,term );
			}

			return factor;
		}

		private static Value parseFactor(TokenList tokenList)
		{
			Factor factor = new Factor();

			// At most one prefix is taken, and AND or OR are accepted here too since only the
			// BooleanOperator class is tested; evaluation acts only on '-' and '!'.
			if ( tokenList.lookToken() instanceof BooleanOperator || tokenList.lookToken() instanceof AddingOperator )
			{
				factor.prefix = tokenList.nextToken().token;
			}

			if ( tokenList.lookToken() instanceof ExpressionSeparator )
			{
				// The opening parenthesis is consumed, the inner expression parsed in full, and
				// the next token consumed as the closing one.
				ExpressionSeparator leftParent = ( ExpressionSeparator ) tokenList.nextToken().token;
				factor.value = parseExpression( tokenList );
				// The cast requires a parenthesis token at this position, otherwise a
				// ClassCastException results.
				ExpressionSeparator rightParent = ( ExpressionSeparator ) tokenList.nextToken().token;
			}
			else
			{
				// Without a parenthesis the next token is taken as a leaf; the cast succeeds only
				// for a Constant or Variable.
				factor.value = ( Value ) tokenList.nextToken().token;
			}

			return factor;
		}
	};

	/**
	 * Every node receives the same variable map, passed down unchanged to its children.
	 */
	static abstract class Value
	{
		public abstract Object value(Map<String,Object> variableMap);
	};

	static class Expression extends Value
	{
		Value choice;

		public Object value(Map<String,Object> variableMap)
		{
			return choice.value( variableMap );
		}
	};

	static class Choice extends Value
	{
		Value operand;
		ChoiceOperator operator;
		List<ChoiceCase> cases;

		public Object value(Map<String,Object> variableMap)
		{
			Object value = operand.value( variableMap );

			if ( operator == null || cases == null || cases.size() <= 0 )
			{
				return value;
			}

			// With a Boolean operand and exactly two cases without conditions this acts as a
			// ternary: "x > 1 ? 'big' : 'small'" picks case 0 when true and case 1 when false.
			if ( value instanceof Boolean && cases.size() == 2 && cases.get( 0 ).condition == null && cases.get( 1 ).condition == null )
			{
				Boolean booleanValue = ( Boolean ) value;
				if ( operator == ChoiceOperator.CHOICE )
				{
					if ( booleanValue )
					{
						return cases.get( 0 ).value.value( variableMap );
					}
					else
					{
						return cases.get( 1 ).value.value( variableMap );
					}
				}
			}
			else
			{
				// Otherwise cases are tried in order; a case without a condition matches any
				// value, so it acts as a default wherever it appears.
				for ( ChoiceCase choiceCase: cases )
				{
					if ( choiceCase.condition == null )
					{
						return choiceCase.value.value( variableMap );
					}
					Object condition = choiceCase.condition.value( variableMap );
					// Numbers also match by double value, so an Integer 2 from the map equals the
					// literal 2, which is a Double.
					if ( value.equals( condition )
					  || ( value instanceof Number && condition instanceof Number
					    && ( ( Number ) value ).doubleValue() == ( ( Number ) condition ).doubleValue() ) )
					{
						return choiceCase.value.value( variableMap );
					}
				}
			}

			// Reached when no case matched and every case had a condition.
			throw new RuntimeException( "Unmatched case expression" );
		}
	};

	static class ChoiceCase
	{
		/**
		 * Stays null for a case written without ',', which evaluation treats as matching any
		 * value.
		 */
		Value condition;
		CaseSeparator separator;
		Value value;
	};

	static class LocalBoolean extends Value
	{
		Value operand1;
		BooleanOperator operator;
		Value operand2;

		public Object value(Map<String,Object> variableMap)
		{

			// Both operands are evaluated before combining, with no short-circuit, and each must
			// be a Boolean for the casts to succeed.
			Object value1 = operand1.value( variableMap );

			if ( operator != null )
			{
				Boolean boolean1 = ( Boolean ) value1;
				Boolean boolean2 = ( Boolean ) operand2.value( variableMap );

				if ( operator == BooleanOperator.AND )
				{
					return new Boolean(
						   boolean1.booleanValue()
						&& boolean2.booleanValue()
					);
				}
				else if ( operator == BooleanOperator.OR )
				{
					return new Boolean(
						   boolean1.booleanValue()
						|| boolean2.booleanValue()
					);
				}
			}

			return value1;
		}
	};

	static class Comparison extends Value
	{
		Value operand1;
		ComparisonOperator operator;
		Value operand2;

		public Object value(Map<String,Object> variableMap)
		{
			Object value1 = operand1.value( variableMap );

			if ( operator != null )
			{
				// The left operand's type picks the comparison rule, and the right operand is cast
				// to that same type.
				if ( value1 instanceof Number )
				{
					Number number1 = ( Number ) value1;
					Number number2 = ( Number ) operand2.value( variableMap );

					if ( operator == ComparisonOperator.EQUAL )
					{
						return new Boolean(
							number1.doubleValue() == number2.doubleValue()
						);
					}
					else if ( operator == ComparisonOperator.NOTEQUAL )
					{
						return new Boolean(
							number1.doubleValue() != number2.doubleValue()
						);
					}
					else if ( operator == ComparisonOperator.GREATERTHAN )
					{
						return new Boolean(
							number1.doubleValue() > number2.doubleValue()
						);
					}
					else if ( operator == ComparisonOperator.LESSTHAN )
					{
						return new Boolean(
							number1.doubleValue() < number2.doubleValue()
						);
					}
					else if ( operator == ComparisonOperator.GREATEROREQUAL )
					{
						return new Boolean(
							number1.doubleValue() >= number2.doubleValue()
						);
					}
					else if ( operator == ComparisonOperator.LESSOREQUAL )
					{
						return new Boolean(
							number1.doubleValue() <= number2.doubleValue()
						);
					}
				}
				else if ( value1 instanceof String )
				{
					// Strings compare by compareTo, which orders by UTF-16 code unit, so "B" < "a"
					// is true.
					String string1 = ( String ) value1;
					String string2 = ( String ) operand2.value( variableMap );

					if ( operator == ComparisonOperator.EQUAL )
					{
						return new Boolean(
							string1.compareTo( string2 ) == 0
						);
					}
					else if ( operator == ComparisonOperator.NOTEQUAL )
					{
						return new Boolean(
							string1.compareTo( string2 ) != 0
						);
					}
					else if ( operator == ComparisonOperator.GREATERTHAN )
					{
						return new Boolean(
							string1.compareTo( string2 ) > 0
						);
					}
					else if ( operator == ComparisonOperator.LESSTHAN )
					{
						return new Boolean(
							string1.compareTo( string2 ) < 0
						);
					}
					else if ( operator == ComparisonOperator.GREATEROREQUAL )
					{
						return new Boolean(
							string1.compareTo( string2 ) >= 0
						);
					}
					else if ( operator == ComparisonOperator.LESSOREQUAL )
					{
						return new Boolean(
							string1.compareTo( string2 ) <= 0
						);
					}
				}
				else if ( value1 instanceof Boolean )
				{
					// Boolean compareTo orders false before true, so true > false yields true.
					Boolean boolean1 = ( Boolean ) value1;
					Boolean boolean2 = ( Boolean ) operand2.value( variableMap );

					if ( operator == ComparisonOperator.EQUAL )
					{
						return new Boolean(
							boolean1.compareTo( boolean2 ) == 0
						);
					}
					else if ( operator == ComparisonOperator.NOTEQUAL )
					{
						return new Boolean(
							boolean1.compareTo( boolean2 ) != 0
						);
					}
					else if ( operator == ComparisonOperator.GREATERTHAN )
					{
						return new Boolean(
							boolean1.compareTo( boolean2 ) > 0
						);
					}
					else if ( operator == ComparisonOperator.LESSTHAN )
					{
						return new Boolean(
							boolean1.compareTo( boolean2 ) < 0
						);
					}
					else if ( operator == ComparisonOperator.GREATEROREQUAL )
					{
						return new Boolean(
							boolean1.compareTo( boolean2 ) >= 0
						);
					}
					else if ( operator == ComparisonOperator.LESSOREQUAL )
					{
						return new Boolean(
							boolean1.compareTo( boolean2 ) <= 0
						);
					}
				}
			}

			return value1;
		}
	};

	static class Addition extends Value
	{
		Value operand1;
		AddingOperator operator;
		Value operand2;

		/**
		 * Both operands must be Numbers, so '+' never joins strings; the sum is boxed as a Double,
		 * for example 2 + 3 gives 5.0.
		 */
		public Object value(Map<String,Object> variableMap)
		{
			Object value1 = operand1.value( variableMap );

			if ( operator != null )
			{
				Number number1 = ( Number ) value1;
				Number number2 = ( Number ) operand2.value( variableMap );

				if ( operator == AddingOperator.ADD )
				{
					return number1.doubleValue() + number2.doubleValue();
				}
				else if ( operator == AddingOperator.SUBTRACT )
				{
					return number1.doubleValue() - number2.doubleValue();
				}
			}

			return value1;
		}
	};

	static class Term extends Value
	{
		Value operand1;
		MultiplyingOperator operator;
		Value operand2;

		public Object value(Map<String,Object> variableMap)
		{
			Object value1 = operand1.value( variableMap );

			if ( operator != null )
			{
				Number number1 = ( Number ) value1;
				Number number2 = ( Number ) operand2.value( variableMap );

				// Division follows double arithmetic: 1 / 0 gives Infinity and 0 / 0 gives NaN
				// instead of throwing.
				if ( operator == MultiplyingOperator.MULTIPLY )
				{
					return number1.doubleValue() * number2.doubleValue();
				}
				else if ( operator == MultiplyingOperator.DIVIDE )
				{
					return number1.doubleValue() / number2.doubleValue();
				}
			}

			return value1;
		}
	};

	static class Factor extends Value
	{
		Object prefix;
		Value  value;

		/**
		 * '-' returns the negated double, '!' negates a Boolean, and '+' or no prefix returns the
		 * value unchanged, so +'a' is still 'a'.
		 */
		public Object value(Map<String,Object> variableMap)
		{
			Object result = value.value( variableMap );

			if ( prefix == AddingOperator.SUBTRACT )
			{
				return -( ( Number ) result ).doubleValue();
			}
			else if ( prefix == BooleanOperator.NOT )
			{
				return !( ( Boolean ) result );
			}
			else
			{
				return result;
			}
		}
	};

	/**
	 * The instances carry no state; the parser tells the precedence level by the class through
	 * instanceof, and evaluation tells the operator by instance identity.
	 */
	static class AddingOperator
	{
		public static AddingOperator ADD = new AddingOperator();
		public static AddingOperator SUBTRACT = new AddingOperator();
	};

	static class MultiplyingOperator
	{
		public static MultiplyingOperator MULTIPLY = new MultiplyingOperator();
		public static MultiplyingOperator DIVIDE = new MultiplyingOperator();
	};

	static class ComparisonOperator
	{
		public static ComparisonOperator EQUAL = new ComparisonOperator();
		public static ComparisonOperator NOTEQUAL = new ComparisonOperator();
		public static ComparisonOperator GREATERTHAN = new ComparisonOperator();
		public static ComparisonOperator LESSTHAN = new ComparisonOperator();
		public static ComparisonOperator GREATEROREQUAL = new ComparisonOperator();
		public static ComparisonOperator LESSOREQUAL = new ComparisonOperator();
	};

	static class BooleanOperator
	{
		public static BooleanOperator AND = new BooleanOperator();
		public static BooleanOperator OR = new BooleanOperator();
		public static BooleanOperator NOT = new BooleanOperator();
	};

	static class ChoiceOperator
	{
		public static ChoiceOperator CHOICE = new ChoiceOperator();
	};

	static class CaseSeparator
	{
		public static CaseSeparator SEPARATOR = new CaseSeparator();
	};

	static class ChoiceSeparator
	{
		public static ChoiceSeparator SEPARATOR = new ChoiceSeparator();
	};

	static class ExpressionSeparator
	{
		public static ExpressionSeparator LEFTPAREN = new ExpressionSeparator();
		public static ExpressionSeparator RIGHTPAREN = new ExpressionSeparator();
	};

	static class Constant extends Value
	{
		Object value;

		/**
		 * Ignores the map and returns the value fixed at scan time: a Double, Boolean or String.
		 */
		public Object value(Map variableMap)
		{
			return value;
		}
	};

	static class Variable extends Value
	{
		String sVariable;

		public Object value(Map<String,Object> variableMap)
		{
			// The key must be present; a present key mapped to null also fails below, since null
			// matches none of the accepted types.
			if ( variableMap.containsKey( sVariable ) )
			{
				Object value = variableMap.get( sVariable );
				// The map's own object is returned as is, so an Integer stays an Integer until
				// arithmetic turns it into a double.
				if ( value instanceof Number )
				{
					return ( Number ) value;
				}
				else if ( value instanceof Boolean )
				{
					return ( Boolean ) value;
				}
				else if ( value instanceof String )
				{
					return ( String ) value;
				}
				else
				{
					throw new IllegalArgumentException(
						"Variable '" + sVariable + "'='" + value + "' and is not a valid type--Number, String, or Boolean."
					);
				}
			}
			else
			{
				throw new IllegalArgumentException(
					"Failed to find variable '" + sVariable + "' during expression evaluation."
				);
			}
		}
	};
}
