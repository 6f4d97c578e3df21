/*
 * Typed include/exclude constants: each article part gets its own final subclass of Flag, so a
 * parameter typed as, say, TitleEnum cannot be handed an author flag by mistake. Each subclass has
 * a private constructor and two public constants, one per boolean value, and code in this package
 * asks isIncluded for the choice.
 */
package com.eldatra.naturallanguage.newsextractor;

/**
 * Flags telling NewsExtractor which parts of an article to extract, one type per part.
 */
public class NewsExtractorEnums {

   public static final TitleEnum INCLUDE_TITLE = new TitleEnum(true);
   public static final TitleEnum EXCLUDE_TITLE = new TitleEnum(false);
   public static final AuthorEnum INCLUDE_AUTHOR = new AuthorEnum(true);
   public static final AuthorEnum EXCLUDE_AUTHOR = new AuthorEnum(false);
   public static final DateEnum INCLUDE_DATE = new DateEnum(true);
   public static final DateEnum EXCLUDE_DATE = new DateEnum(false);
   public static final BodyEnum INCLUDE_BODY = new BodyEnum(true);
   public static final BodyEnum EXCLUDE_BODY = new BodyEnum(false);
   public static final RenderedHtmlEnum INCLUDE_RENDEREDHTML = new RenderedHtmlEnum(true);
   public static final RenderedHtmlEnum EXCLUDE_RENDEREDHTML = new RenderedHtmlEnum(false);

   private NewsExtractorEnums() {
   }

   /** Include or exclude, the state all the flags share. */
   static class Flag {

      /**
       * Final and set once in the constructor, so each shared constant keeps its value.
       */
      private final boolean m_include;

      Flag(boolean include) {
         m_include = include;
      }

      /**
       * Package-private, so code outside this package can pass flags around but cannot read them.
       */
      boolean isIncluded() {
         return m_include;
      }
   }

   public static final class TitleEnum extends Flag {
      /**
       * Private, so the two constants above are the only TitleEnum instances; the other subclasses
       * follow the same rule.
       */
      private TitleEnum(boolean include) {
         super(include);
      }
   }

   public static final class AuthorEnum extends Flag {
      private AuthorEnum(boolean include) {
         super(include);
      }
   }

   public static final class DateEnum extends Flag {
      private DateEnum(boolean include) {
         super(include);
      }
   }

   public static final class BodyEnum extends Flag {
      private BodyEnum(boolean include) {
         super(include);
      }
   }

   public static final class RenderedHtmlEnum extends Flag {
      private RenderedHtmlEnum(boolean include) {
         super(include);
      }
   }
}
