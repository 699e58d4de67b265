/*
 * Builds an AIXmlStruct tree from an XML stream with a SAX parser. parse fills the caller-supplied
 * root while the callbacks do the building. startElement names the root on the first element and
 * later attaches a new child to the innermost open element; characters buffers text; endElement
 * stores the trimmed text and pops. elements and texts act as parallel stacks of open elements and
 * their buffers, and firstElement is only ever cleared, so each instance parses one document.
 */
package com.valtator.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlStructParser extends DefaultHandler {

	private SAXParserFactory parserFactory;
	private SAXParser parser;
	
	private List<AIXmlStruct> elements = new Vector<AIXmlStruct>();
	private List<StringBuilder> texts = new Vector<StringBuilder>();	// elements 와 같은 순서의 텍스트
	private AIXmlStruct root = null;
	private AIXmlStruct current = null;
	private boolean firstElement = true; // root element 여부
	private String text = null;
	
	private InputStream input = null;
	private Logger logger;
		
	public XmlStructParser(InputStream input, AIreqres request) {
		this.logger = request.getLogger();
		try {
			this.parserFactory = SAXParserFactory.newInstance();
			// With external entities and external DTD loading off, the parser does not fetch files
			// or URLs the document refers to.
			this.parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			this.parser = this.parserFactory.newSAXParser();
		} catch (Exception e) { 
			this.logError("#1015 " + e);
		}
		
		this.input = input;
	}

	// xml을 파싱해 결과를 root 구조에 담아 리턴한다.
	public final AIXmlStruct parse(AIXmlStruct xml){
		try {
			try {
				this.current = xml; // root xml를 현재 엘레멘트로 함.
				this.root = xml;
				if(this.input==null){
					this.parser.parse((String) null, this); // 여기서 콜백 호출해서 상태 변화 생김.
				} else {
					this.parser.parse(this.input, this); 
				}
			} catch (SAXException e) { 
				this.logError("#1020 " + e);
				throw new Exception(e);
			} catch (IOException e) { 
				this.logError("#1025 " + e);
				throw new Exception(e);
			}
			// The returned root is the same object the caller passed in, now filled.
			return this.root;
		} catch (Throwable t) {
			// Checked exceptions leave parse undeclared through sneakyThrow, so callers get the
			// wrapping Exception as thrown.
			throw sneakyThrow(t);
		}
	}
	
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		if(firstElement==true){ // 첫번째 루트 엘레멘트
			firstElement = false;
		} else {
			this.current = new AIXmlStruct();
			// The top of the elements stack is the innermost open element, so it becomes the
			// parent.
			this.elements.get(elements.size()-1).setChildElement(this.current);	// 조상객체에 자신을 자식엘레멘트로 추가.
		}
		this.current.setElementName(qName);
		this.elements.add(this.current);										// current 를 list 추가.
		this.texts.add(new StringBuilder());
		int len = attributes.getLength();
		for(int i=0; i<len; i++){
			this.current.setAttribValue(attributes.getQName(i).trim(), attributes.getValue(i).trim());
		}
	}
	
	public final void characters(char[] ch, int start, int length){
		if(this.current!=null && this.texts.size()>0){
			// SAX may deliver one element's text in several chunks, so pieces are joined here and
			// trimmed once in endElement.
			this.texts.get(this.texts.size()-1).append(ch, start, length);	// 끝 태그에서 한번에 trim 한다.
		}
	}

	public final void endElement(String uri, String localName, String qName) {
		if(this.elements.size()>0){
			AIXmlStruct ended = this.elements.get(this.elements.size()-1);
			ended.setElementData(this.texts.remove(this.texts.size()-1).toString().trim());
			this.elements.remove(this.elements.size()-1);
			// After the pop, the parent becomes current again, or root when nothing is open.
			this.current = this.elements.size()>0 ? this.elements.get(this.elements.size()-1) : this.root;	// 가장 마지막으로 담은 객체.
		}
	}
	
	private void logError(Object o) {
		this.logger.error("AISaxParser " + o);
	}

	// 검사 예외를 선언 없이 그대로 던진다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is unchecked, so any
		// Throwable passes through; the return type lets the caller write throw.
		throw (T) thrown;
	}

}
